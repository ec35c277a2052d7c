/*
 * Loads tutorial definitions from the tutorials.json asset into a map keyed by name when the
 * object is built, and fills a second map from page keys to title and message strings taken from
 * app resources. getTutorial looks up definitions by name. The two page text methods join a
 * tutorial name and a page name into a key for the string map. The static showTutorialIfNeeded
 * checks a ParentRepository's seen flags and launches TutorialActivity only for a name not yet
 * marked seen. The constructor needs a usable context, because loading reads the assets through it
 * before setup runs.
 */
package com.branetro.repository;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import au.com.branetro.R;

import com.branetro.model.Tutorial;
import com.branetro.ui.tutorials.TutorialActivity;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TutorialManager {
    /**
     * Maps each tutorial name to its definition and is filled by the constructor.
     */
    private Map<String, Tutorial> tutorials = null;
    /**
     * Maps keys of the form "tutorial_<tutorial>_<page>" to pairs whose first element is the title
     * and whose second is the message.
     */
    private Map<String, Pair<String, String>> tutorialPageToResources;

    private Context context;

    public TutorialManager(Context context) {
        // Assigned first because loadTutorials reads this.context.
        this.context = context;

        if (tutorials == null) {
            tutorials = loadTutorials();
        }
        setup(context);
    }

    /**
     * Rebuilds the page text map from scratch on each call and discards earlier entries. With a
     * null context the map stays empty, and both page text methods then return null for every
     * page.
     */
    public void setup(Context context) {
        tutorialPageToResources = new HashMap<>();

        if (context != null) {
            // The five family and routines pages carry only a message, so their title is null.
            tutorialPageToResources.put("tutorial_family_basic_access_types",
                    new Pair<>(null, context.getString(R.string.tutorial_family_basic_access_types)));
            tutorialPageToResources.put("tutorial_family_basic_quick_change",
                    new Pair<>(null, context.getString(R.string.tutorial_family_basic_quick_change)));
            tutorialPageToResources.put("tutorial_family_basic_routines",
                    new Pair<>(null, context.getString(R.string.tutorial_family_basic_routines)));
            tutorialPageToResources.put("tutorial_routines_drag",
                    new Pair<>(null, context.getString(R.string.tutorial_routines_drag)));
            tutorialPageToResources.put("tutorial_routines_tap",
                    new Pair<>(null, context.getString(R.string.tutorial_routines_tap)));

            // The welcome title is a format string that is filled with the product name.
            tutorialPageToResources.put("tutorial_insights_welcome",
                    new Pair<>(context.getString(R.string.tutorial_insights_welcome, context.getString(R.string.products_name)),
                               context.getString(R.string.tutorial_insights_welcome_message)));
            tutorialPageToResources.put("tutorial_insights_monitor",
                    new Pair<>(context.getString(R.string.tutorial_insights_monitor),
                               context.getString(R.string.tutorial_insights_monitor_message)));
            tutorialPageToResources.put("tutorial_insights_location",
                    new Pair<>(context.getString(R.string.tutorial_insights_location),
                               context.getString(R.string.tutorial_insights_location_message)));
            // Here the key and the resource names differ: the routines page reads the
            // manage_screen_time strings, and the controls page reads the block_adult_content
            // strings.
            tutorialPageToResources.put("tutorial_insights_routines",
                    new Pair<>(context.getString(R.string.tutorial_manage_screen_time),
                               context.getString(R.string.tutorial_manage_screen_time_message)));
            tutorialPageToResources.put("tutorial_insights_controls",
                    new Pair<>(context.getString(R.string.tutorial_block_adult_content),
                               context.getString(R.string.tutorial_block_adult_content_message)));
        }
    }
    

    public static void showTutorialIfNeeded(Context context,
                                            ParentRepository repository,
                                            String tutorialName) {
        // The flag is set before the activity starts, so a repeat call with the same name does
        // nothing, even if the launch that follows throws.
        if (!repository.hasSeenTutorial(tutorialName)) {
            repository.setTutorialSeen(tutorialName, true);

            // Start the Tutorial
            Intent intent = new Intent(context, TutorialActivity.class);
            intent.putExtra("TUTORIAL_NAME", tutorialName);
            context.startActivity(intent);
        }
    }

    private Map<String, Tutorial> loadTutorials() {
        Map<String, Tutorial> tutorials = new HashMap<>();

        try (InputStreamReader reader = new InputStreamReader(this.context
                                                            .getResources()
                                                            .getAssets()
                                                            .open("tutorials.json"))) {
            // The anonymous TypeToken subclass keeps the generic element type at runtime, and Gson
            // needs it to build Tutorial objects instead of generic maps.
            Type collectionType = new TypeToken<Collection<Tutorial>>(){}.getType();
            Collection<Tutorial> enums = new GsonBuilder()
                                              .create()
                                              .fromJson(reader, collectionType);

            for (Tutorial tutorial : enums) {
                // Tutorials that share a name overwrite each other, so the last one in the file
                // wins.
                tutorials.put(tutorial.getName(), tutorial);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return tutorials;
    }

    public Tutorial getTutorial(String tutorialName) {
        // An unknown name throws IllegalArgumentException instead of returning null.
        if (tutorials.containsKey(tutorialName) == false) {
            throw new IllegalArgumentException("Tutorial '"+ tutorialName +"' not found");
        }
        return tutorials.get(tutorialName);
    }

    public String getPageTextTitle(Tutorial tutorial, Tutorial.Page page) {
        // For example, tutorial "insights" with page "monitor" gives "tutorial_insights_monitor",
        // which matches a key set in setup.
        String id = "tutorial_" + tutorial.getName() + "_" + page.getName();
        if (tutorialPageToResources.containsKey(id)) {
            return tutorialPageToResources.get(id).first;
        } else {
            // Returns null both for unknown keys and for the family and routines pages, whose
            // title is null, so a caller cannot tell these cases apart.
            return null;
        }
    }

    public String getPageTextMessage(Tutorial tutorial, Tutorial.Page page) {
        String id = "tutorial_" + tutorial.getName() + "_" + page.getName();
        if (tutorialPageToResources.containsKey(id)) {
            return tutorialPageToResources.get(id).second;
        } else {
            // Only unknown keys reach this null, because every key set in setup holds a message
            // from getString.
            return null;
        }
    }
}
