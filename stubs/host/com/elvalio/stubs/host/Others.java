package com.elvalio.stubs.host;

/*
 * What other people, other apps and the web site put in, for the start command (see README):
 * teams and teammates, comments, routines and videos made on the web site or by other users, a
 * password changed on the web, the clinic's member list, the Facebook user's profile, accounts
 * made on the web site, the BeColorado program's employees, health entries and workout photos
 * added on its pages, and the legacy app, installed by -Dlegacy, which answers the migration that
 * the app asks it for.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.stubs.cloud.CloudServer;
import com.facebook.TestUser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

final class Others {

    /** What the legacy app answers: "e-mail,password" of its signed-in user, or "failed:reason"; null when it isn't installed. */
    private static String legacyAnswer;

    private Others() {
    }

    /** Runs the action with this verb and returns true, or returns false for a verb that isn't one of these. */
    static boolean act(String verb, String arg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String key = arg.substring(0, Math.max(0, arg.indexOf('=')));
        String value = arg.substring(arg.indexOf('=') + 1);
        switch (verb) {
            case "team": CloudServer.addTeam(key, value); break;
            case "teammate": CloudServer.addTeammate(key, value, false); break;
            case "live": CloudServer.addTeammate(key, value, true); break;
            case "comment": CloudServer.addComment(CloudServer.latestWorkout(ElvalioAccount.getInstance(app).getDeviceId()), key, value); break;
            case "routine": CloudServer.addRoutine(JsonParser.parseString(arg).getAsJsonObject()); break;
            case "video": CloudServer.addVideo(key, value, value, ""); break;
            case "clinic": CloudServer.addClinicMember(arg); break;
            case "password": CloudServer.changePassword(ElvalioAccount.getInstance(app).getDeviceId(), arg); break;
            case "facebook": TestUser.setProfile(key, value); break;
            case "account": CloudServer.addAccount(key, value.split(",")[0], null, profile(value)); break;
            case "facebookaccount":
                TestUser.setProfile(key, value);
                CloudServer.addAccount(value, null, "facebook:" + TestUser.ID, profile("name=" + key));
                break;
            case "employee": CloudServer.addEmployee(key, value); break;
            case "health": healthEntry(key, value); break;
            case "workoutphoto": CloudServer.addWorkoutImage(ElvalioAccount.getInstance(app).getDeviceId(), Files.readAllBytes(Paths.get(arg))); break;
            default: return false;
        }
        return true;
    }

    /** A profile of the key=value items of this list (after the password: "secret12,name=Ann Lee"). */
    private static JsonObject profile(String pairs) {
        JsonObject profile = new JsonObject();
        for (String pair : pairs.split(",")) {
            if (pair.contains("=")) profile.addProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return profile;
    }

    /**
     * An entry recorded on the vitals page of this name (weights, restingheartrate, sleep or
     * bloodpressure) for this phone's account, from "value,date": pounds, beats per minute,
     * minutes/quality (1-5) of sleep, systolic/diastolic; the date yyyy-mm-dd, or with its time.
     */
    private static void healthEntry(String page, String value) {
        String[] numbers = value.substring(0, value.indexOf(',')).split("/");
        String date = value.substring(value.indexOf(',') + 1);
        JsonObject measures = new JsonObject();
        String type;
        switch (page) {
            case "weights": type = "WT"; measures.addProperty("weight", numbers[0]); break;
            case "restingheartrate": type = "RHR"; measures.addProperty("pulse", numbers[0]); break;
            case "sleep": type = "SLP"; measures.addProperty("totalZ", numbers[0]); measures.addProperty("sleepQuality", numbers[1]); break;
            case "bloodpressure": type = "BP"; measures.addProperty("systolic", numbers[0]); measures.addProperty("diastolic", numbers[1]); break;
            default: throw new IllegalArgumentException("No vitals page " + page);
        }
        CloudServer.addHealthEntry(ElvalioAccount.getInstance(RuntimeEnvironment.getApplication()).getDeviceId(), type, measures,
                date.contains("T") ? date : date + "T00:00:00");
    }

    /** Installs the legacy app, which answers the migration type, when answer isn't null. */
    static void installLegacyApp(String answer) throws Exception {
        legacyAnswer = answer;
        if (answer != null) {
            ComponentName migration = new ComponentName("com.elvalio.legacy", "com.elvalio.legacy.MigrationActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType(AppBuild.getMigrationMimeType());
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(migration);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(migration, filter);
        }
    }

    /**
     * The legacy app's migration screen, when this intent asks for it: it hands the app the device
     * id its user's account signed in with (result 0), or its failure reason (result 1).
     */
    static boolean answerLegacyApp(Intent intent, Activity requester) {
        if (legacyAnswer == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || !AppBuild.getMigrationMimeType().equals(intent.getType())) {
            return false;
        }
        Intent result = new Intent();
        if (legacyAnswer.startsWith("failed:")) {
            result.putExtra(LaunchActivity.MIGRATION_FAILURE_REASON_KEY, legacyAnswer.substring("failed:".length()));
        } else {
            String[] user = legacyAnswer.split(",", 2);
            result.putExtra(LaunchActivity.DEVICE_ID_MIGRATION_KEY, CloudServer.signInElsewhere(user[0], user[1]));
            result.putExtra(LaunchActivity.SYNC_ERROR_MIGRATION_KEY, false);
        }
        shadowOf(requester).receiveResult(intent, legacyAnswer.startsWith("failed:") ? Activity.RESULT_FIRST_USER : Activity.RESULT_CANCELED, result);
        return true;
    }
}
