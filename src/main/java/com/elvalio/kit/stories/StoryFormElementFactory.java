package com.elvalio.kit.stories;

import org.json.JSONObject;

/**
 * Builds a StoryFormElement for the "type" of an element's JSON. No element types are defined
 * yet, so every element is one the factory cannot build, and StoryFormPage drops it.
 */
public class StoryFormElementFactory
{
    private static StoryFormElementFactory instance;

    public static synchronized StoryFormElementFactory getInstance() {
        if (instance == null)
            instance = new StoryFormElementFactory();
        return instance;
    }

    public StoryFormElement createElementFromDictionary(String type, JSONObject jsonObj) {
        return null;
    }
}
