/*
 * Holds the five strings that describe an earnable badge and moves them to and from a JSONObject
 * under fixed keys. toJson and fromJson use the same key constants, so a stored definition reads
 * back field for field. definitionWithBadgeDefinition builds a separate instance with the same
 * field values.
 */
package com.elvalio.kit.rewards;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

/**
 * Class that represents a badge that can be earned.  Its content is serialized to and
 * from JSON.
 */
public class GameBadgeDefinition {


     //JSON keys for the badge definition
     private static final String kGameBadgeDefinition_NameKey = "name";
     /**
      * These keys define the stored format; renaming one makes existing JSON load with that field
      * missing.
      */
     private static final String kGameBadgeDefinition_CategoryKey = "category";
     private static final String kGameBadgeDefinition_GraphicIconKey = "icon";
     private static final String kGameBadgeDefinition_DescriptionKey = "description";
     private static final String kGameBadgeDefinition_BadgeDefinitionPathKey = "badgeDefinitionPath";

    //One key element is the name of the icon of the badge to be used on the client app.
    String name;
    String category;
    String graphicIcon;
    String description;
    String badgeDefinitionPath;

    /**
     * Leaves every field null. fromJson or the copy factory fill it afterwards.
     */
    public GameBadgeDefinition() {}

    /**
     * The parameters come in the order name, category, description, graphicIcon, which differs
     * from the field order, so callers must pass description before the icon.
     */
    public GameBadgeDefinition(String name, String category, String description, String graphicIcon, String badgeDefinitionPath){
        this.name = name;
        this.category = category;
        this.graphicIcon = graphicIcon;
        this.description = description;
        this.badgeDefinitionPath = badgeDefinitionPath;
    }


    /**
     * Sharing the immutable String references is enough for an independent copy. A null source
     * throws NullPointerException.
     */
    public static GameBadgeDefinition definitionWithBadgeDefinition(GameBadgeDefinition sourceBadgeDefinition){
        GameBadgeDefinition copy = new GameBadgeDefinition();
        copy.name = sourceBadgeDefinition.name;
        copy.category = sourceBadgeDefinition.category;
        copy.graphicIcon = sourceBadgeDefinition.graphicIcon;
        copy.description = sourceBadgeDefinition.description;
        copy.badgeDefinitionPath = sourceBadgeDefinition.badgeDefinitionPath;
        return copy;
    }

    public JSONObject toJson() {

        JSONObject jsonBadgeDefinition = new JSONObject();
        JSONUtils.put(jsonBadgeDefinition, kGameBadgeDefinition_NameKey, name);
        JSONUtils.put(jsonBadgeDefinition, kGameBadgeDefinition_CategoryKey, category);
        JSONUtils.put(jsonBadgeDefinition, kGameBadgeDefinition_GraphicIconKey, graphicIcon);
        JSONUtils.put(jsonBadgeDefinition, kGameBadgeDefinition_DescriptionKey, description);
        JSONUtils.put(jsonBadgeDefinition, kGameBadgeDefinition_BadgeDefinitionPathKey, badgeDefinitionPath);
        return jsonBadgeDefinition;
    }

    /**
     * All five fields are replaced from the given object, so any key absent in the JSON does not
     * keep the previous value.
     */
    public void fromJson(JSONObject jsonObject){
        this.name = JSONUtils.getString(jsonObject, kGameBadgeDefinition_NameKey);
        this.category = JSONUtils.getString(jsonObject, kGameBadgeDefinition_CategoryKey);
        this.graphicIcon = JSONUtils.getString(jsonObject, kGameBadgeDefinition_GraphicIconKey);
        this.description = JSONUtils.getString(jsonObject, kGameBadgeDefinition_DescriptionKey);
        this.badgeDefinitionPath = JSONUtils.getString(jsonObject, kGameBadgeDefinition_BadgeDefinitionPathKey);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns the field that toJson writes under the "icon" key.
     */
    public String getGraphicIconName() {
        return graphicIcon;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return badgeDefinitionPath;
    }


}
