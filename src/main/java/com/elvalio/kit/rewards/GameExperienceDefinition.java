package com.elvalio.kit.rewards;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

/**
 * Definition of an Experience that can be earned.  It can be either a one-time Experience or
 * one that can be earned multiple times.  Its content is serialized to and from JSON.
 */
public class GameExperienceDefinition {


     //JSON keys for the experience definition
     private static final String kGameExperienceDefinition_NameKey = "name";
     private static final String kGameExperienceDefinition_DescriptionKey = "description";
     private static final String kGameExperienceDefinition_PointValueKey = "pointValue";
     private static final String kGameExperienceDefinition_IconKey = "icon";
     private static final String kGameExperienceDefinition_ExpDefinitionPathKey = "expDefinitionPath";


     String experienceName;
     String experienceDescription;
     /**
      * Defaults to true. Only the copy factory sets it, and it is not part of the JSON form.
      */
     boolean oneTimeOnly = true;
     /**
      * Activity type, category and subcategory are plain strings, not the enums below. They are
      * not serialized, so only copying carries them over.
      */
     String experienceActivityType;
     String experienceCategory;
     String experienceSubCategory;
     int experiencePointsValue;
     String graphicIcon;
     String expDefinitionPath;

    public static enum ExperienceActivityType {
          Assess,
          Learn,
          Plan,
          Measure,
          Track,
          Share
    }

    public static enum ExperienceCategory {
        Risk,
        Nutrition,
        Fitness,
        Environment,
        Lifestyle,
        BiotrackMom,
        BiotrackBaby
    }




    /** Default empty constructor. */
    public GameExperienceDefinition() {


    }

    /** Constructor with parameters.  These are the key elements of an "Experience" definition.
     * The common attributes are the name and description. */
    public GameExperienceDefinition(String name, String description, int pointValue,
                                    String icon, String definitionPath){

        // This constructor leaves activity type, category and subcategory null and oneTimeOnly
        // true.
        this.experienceName = name;
        this.experienceDescription = description;
        this.experiencePointsValue = pointValue;
        this.graphicIcon = icon;
        this.expDefinitionPath = definitionPath;

    }



    /**
     * Copies all nine fields, including the four that the JSON form drops.
     */
    public static GameExperienceDefinition definitionWithExperienceDefinition(GameExperienceDefinition sourceDefinition){
               GameExperienceDefinition copy = new GameExperienceDefinition();
        copy.expDefinitionPath = sourceDefinition.expDefinitionPath;
        copy.oneTimeOnly = sourceDefinition.oneTimeOnly;
        copy.experiencePointsValue = sourceDefinition.experiencePointsValue;
        copy.experienceActivityType = sourceDefinition.experienceActivityType;
        copy.experienceCategory = sourceDefinition.experienceCategory;
       copy.experienceDescription = sourceDefinition.experienceDescription;
       copy.experienceName = sourceDefinition.experienceName;
       copy.experienceSubCategory = sourceDefinition.experienceSubCategory;
       copy.graphicIcon = sourceDefinition.graphicIcon;
        return copy;
    }


    /*** Serializes the current state of the experience definition to JSON
     *
     * @return the JSON object
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        JSONUtils.put(json, kGameExperienceDefinition_NameKey, experienceName);
        JSONUtils.put(json, kGameExperienceDefinition_DescriptionKey, experienceDescription);
        JSONUtils.put(json, kGameExperienceDefinition_PointValueKey, experiencePointsValue);
        // The icon key is written only when an icon is set. The other fields are passed to put
        // unconditionally.
        if ( graphicIcon != null ) {
            JSONUtils.put(json, kGameExperienceDefinition_IconKey, graphicIcon);
        }
        JSONUtils.put(json, kGameExperienceDefinition_ExpDefinitionPathKey, expDefinitionPath);
         return json;

    }

    /** De-serializes the JSON object and assigns all internal values from the incoming source.
     *
     * @param json
     */
    public void fromJson(JSONObject json){
        // Restores only the five serialized fields. oneTimeOnly, activity type, category and
        // subcategory keep their current values.
        this.experienceName = JSONUtils.getString(json, kGameExperienceDefinition_NameKey );
        this.experienceDescription = JSONUtils.getString(json, kGameExperienceDefinition_DescriptionKey );
        this.experiencePointsValue = JSONUtils.getInt(json, kGameExperienceDefinition_PointValueKey );
        this.graphicIcon = JSONUtils.getString(json, kGameExperienceDefinition_IconKey );
        this.expDefinitionPath = JSONUtils.getString(json, kGameExperienceDefinition_ExpDefinitionPathKey );
    }


    /** Returns the friendly name of the experience.  This is not guaranteed to be unique.
     */
    public String getName() {
        return experienceName;
    }


    /** Returns the human-readable description of the experience. */
    public String getDescription(){return experienceDescription;}

    public boolean isOneTimeExperience(){
        return oneTimeOnly;
    }

    /** Returns the name of the graphic icon to be used when displaying the experience. */
    public String getIconName(){
        return graphicIcon;
    }



    /** Returns the "path" of the experience definition. */
    public String getPath(){
        return expDefinitionPath;
    }
}
