/*
 * Turns Spanish voice commands into a media search sent to a music player, and turns playback
 * commands into media key presses for whichever player is active. choosePlayer stores a package
 * name under "player" in the "argos-music" preferences. search reads that value back through
 * preference when the command names no provider; the empty string means no package is set, so the
 * intent goes to any app that accepts it. search tries the player's own search intent first, then
 * a web search URL opened in that player. dispatch opens the player chooser or sends a single
 * transport key.
 */
package pe.brimelix.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Music search in a chosen player and media-key controls for the active player. */
final class MusicControls {
    private static final String YOUTUBE = "com.google.android.apps.youtube.music";
    private static final String SPOTIFY = "com.spotify.music";
    // A command that names the provider, or one that names a track for the saved player.
    private static final Pattern PLAY_NAME = Pattern.compile(
            "^(?:pon(?:me)?|reproduce|busca) (?:la cancion |una cancion |el tema |musica de )?(.+?)"
                    + " en (youtube music|spotify)$");
    /**
     * Both patterns are case-sensitive and match only this exact lowercase, unaccented wording.
     * Unlike PLAY_NAME, this one requires a lead-in phrase, so "pon yesterday" matches neither;
     * "una cancion" is accepted only by PLAY_NAME.
     */
    private static final Pattern PLAY_TRACK = Pattern.compile(
            "^(?:pon(?:me)?|reproduce|busca) (?:la cancion |el tema |musica de )(.+)$");

    private MusicControls() {}


    static void choosePlayer(Activity activity) {
        // Positions 0 to 2 line up with the three dialog labels, so the tapped position picks the
        // stored package. Position 0 stores the empty string, meaning no fixed player.
        String[] packages = new String[]{"", YOUTUBE, SPOTIFY};
        String current = preference(activity);
        // Any stored value other than the two packages preselects the first choice.
        int checked = YOUTUBE.equals(current) ? 1 : SPOTIFY.equals(current) ? 2 : 0;
        new AlertDialog.Builder(activity).setTitle("Reproductor para buscar canciones").setSingleChoiceItems(
                new String[]{"Reproductor que acepta la búsqueda", "YouTube Music", "Spotify"}, checked,
                (dialog, which) -> {
                    // apply() saves asynchronously; the new choice takes effect on a later search.
                    activity.getSharedPreferences("argos-music", Context.MODE_PRIVATE)
                            .edit().putString("player", packages[which]).apply();
                    dialog.dismiss();
                }).setNegativeButton("Cerrar", null).show();
    }

    static String search(Activity activity, String command) {
        Matcher byName = PLAY_NAME.matcher(command);
        String query;
        String packageName;
        // PLAY_NAME must be tried first: "pon la cancion x en spotify" also matches PLAY_TRACK,
        // which would take "x en spotify" as the query and send it to the saved player.
        if (byName.matches()) {
            query = byName.group(1);
            // The group allows only these two names, so anything but "spotify" selects the YouTube
            // Music package.
            packageName = "spotify".equals(byName.group(2)) ? SPOTIFY : YOUTUBE;
        } else {
            Matcher bySelectedPlayer = PLAY_TRACK.matcher(command);
            if (!bySelectedPlayer.matches()) return null;
            query = bySelectedPlayer.group(1);
            packageName = preference(activity);
        }
        // Queries over 100 characters are refused before any intent is built.
        if (query.length() > 100) return "Dime el título o el artista en una frase más corta.";
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*")
                .putExtra(SearchManager.QUERY, query);
        // With no package, the system resolves the search intent to any app that handles it.
        if (!packageName.isEmpty()) search.setPackage(packageName);
        try { activity.startActivity(search); return "Envié «" + query + "» al reproductor."; }
        catch (ActivityNotFoundException | SecurityException notInstalled) {
            // With no fixed player there is no app to open a web search in, so the user is asked
            // to choose one. With a package set, execution falls through to the web search below.
            if (packageName.isEmpty()) return "Elige YouTube Music o Spotify en Ajustes → Música.";
        }
        // Only the YouTube Music package gets its own URL; every other package value gets the
        // Spotify search URL.
        String searchUrl = YOUTUBE.equals(packageName)
                ? "https://music.youtube.com/search?q=" + Uri.encode(query)
                : "https://open.spotify.com/search/" + Uri.encode(query);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl))
                    .setPackage(packageName));
            return "Abrí la búsqueda de «" + query + "».";
        } catch (ActivityNotFoundException | SecurityException unsupported) {
            return "Este reproductor no acepta la búsqueda. Abre su app y prueba otra vez.";
        }
    }

    private static String preference(Context context) {
        return context.getSharedPreferences("argos-music", Context.MODE_PRIVATE)
                .getString("player", "");
    }

    static String dispatch(Context context, Commands.Kind kind) {
        if (kind == Commands.Kind.MUSIC_APP) {
            // The player chooser is started only from an Activity context; any other context
            // returns null.
            if (!(context instanceof Activity)) return null;
            try {
                context.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                        Intent.CATEGORY_APP_MUSIC));
                return "Abriendo tu reproductor.";
            } catch (ActivityNotFoundException missing) {
                return "Elige un reproductor de música instalado en la tablet.";
            }
        }
        String action;
        int key;
        // Kinds not listed return null and send no key.
        switch (kind) {
            case MUSIC_PLAY: action = "Reproducir"; key = KeyEvent.KEYCODE_MEDIA_PLAY; break;
            case MUSIC_PAUSE: action = "Pausar"; key = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
            case MUSIC_TOGGLE: action = "Reproducir o pausar";
                key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
            case MUSIC_NEXT: action = "Siguiente pista";
                key = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case MUSIC_PREVIOUS: action = "Pista anterior";
                key = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            default: return null;
        }
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio == null) return "El equipo no tiene controles de reproducción disponibles.";
        // Both events share the same down time, which makes them one press; the up event takes a
        // fresh event time.
        long now = SystemClock.uptimeMillis();
        try {
            audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
            audio.dispatchMediaKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(),
                    KeyEvent.ACTION_UP, key, 0));
            return action + " · enviado al reproductor activo";
        } catch (SecurityException denied) {
            return "Android no permitió enviar el control de música.";
        }
    }
}
