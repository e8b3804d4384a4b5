/*
 * Keeps favorites as one JSON array string in private preferences: all() parses it, while save()
 * and remove() read the whole list, change it and rewrite it. key() reduces spoken or typed names
 * to a comparable form, used both for matching and for keeping labels unique.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Favorite places, stored in private shared preferences. */
final class SavedPlaces {
	private final SharedPreferences storage;

	SavedPlaces(Context context) {
		storage = context.getSharedPreferences("argos-favorites", Context.MODE_PRIVATE);
	}

	List<Favorite> all() {
		List<Favorite> result = new ArrayList<>();
		try {
			// A missing entry reads as an empty array; a malformed entry stops parsing there, and
			// the favorites read before it are still returned.
			JSONArray saved = new JSONArray(storage.getString("places", "[]"));
			for (int index = 0; index < saved.length(); index++) {
				JSONObject item = saved.getJSONObject(index);
				result.add(new Favorite(item.getString("id"), item.getString("label"),
						item.optString("aliases"),
						new FuelDirectory.Point(item.getDouble("lat"), item.getDouble("lon"))));
			}
		} catch (JSONException storedDataFault) {
			Log.w("ArgosPlaces", "No se pudieron leer todos los favoritos",
					storedDataFault);
		}
		return result;
	}

	List<Favorite> matching(String spoken) {
		String wanted = key(spoken);
		List<Favorite> result = new ArrayList<>();
		// An empty key matches nothing rather than every favorite.
		if (wanted.isEmpty()) return result;
		for (Favorite favorite : all()) {
			if (key(favorite.label).equals(wanted)) {
				result.add(favorite);
				continue;
			}
			// Aliases are a comma- or semicolon-separated list, and each is compared after key().
			for (String alias : favorite.aliases.split("[,;]"))
				if (key(alias).equals(wanted)) {
					result.add(favorite);
					break;
				}
		}
		return result;
	}

	boolean save(Favorite replacing, String label, String aliases, FuelDirectory.Point point) {
		// Rejects a label that reduces to nothing, a label over 80 characters, aliases over 280
		// characters, or a missing point.
		if (key(label).isEmpty() || label.length() > 80 || aliases.length() > 280 || point == null)
			return false;
		List<Favorite> all = all();
		String id = replacing != null ? replacing.id : UUID.randomUUID().toString();
		// The 150 limit applies only to new favorites; editing an existing one is not blocked by
		// it.
		if (replacing == null && all.size() >= 150) return false;
		for (Favorite favorite : all)
			if (!favorite.id.equals(id) && key(favorite.label).equals(key(label))) return false;
		// The old entry is removed and the new one appended, so an edited favorite moves to the
		// end of the list.
		all.removeIf(favorite -> favorite.id.equals(id));
		all.add(new Favorite(id, label.trim(), aliases.trim(), point));
		write(all);
		return true;
	}

	void remove(Favorite target) {
		List<Favorite> all = all();
		all.removeIf(favorite -> favorite.id.equals(target.id));
		write(all);
	}

	private void write(List<Favorite> all) {
		JSONArray saved = new JSONArray();
		try {
			for (Favorite favorite : all) saved.put(new JSONObject()
					.put("id", favorite.id).put("label", favorite.label)
					.put("aliases", favorite.aliases)
					.put("lat", favorite.point.lat).put("lon", favorite.point.lon));
			// apply() writes to disk asynchronously, while later reads of these preferences
			// already see the new value.
			storage.edit().putString("places", saved.toString()).apply();
		} catch (JSONException fault) {
			// JSONObject.put rejects NaN and infinite doubles, which surfaces here as an
			// invalid-argument error.
			throw new IllegalArgumentException("Coordenadas de favorito inválidas", fault);
		}
	}

	static String key(String value) {
		// Strips leading phrasing so different wordings compare equal: normalized "a donde mi
		// trabajo" loses "a donde " and then "mi " to become "trabajo", and "casa del abuelo"
		// becomes "abuelo".
		return Commands.normalize(value).replaceFirst("^(?:a )?donde ", "")
				.replaceFirst("^(?:a |al )?(?:la |el )?casa (?:de |del )", "")
				.replaceFirst("^(?:a |al )?(?:mi |mis |la |el )", "").trim();
	}

	static boolean personal(String value) {
		// True only when the whole normalized text is a home, work or family phrase such as
		// "casa", "casa de ..." or "mi trabajo".
		return Commands.normalize(value).matches("(?:(?:a |la |mi )?casa(?: (?:de|del)(?: .+)?)?|(?:mi |el )?trabajo|(?:mi )?(?:mama|papa|madre|padre|esposa|enamorada))");
	}

	static final class Favorite {
		final String id, label, aliases;
		final FuelDirectory.Point point;

		Favorite(String id, String label, String aliases, FuelDirectory.Point point) {
			this.id = id;
			this.label = label;
			this.aliases = aliases;
			this.point = point;
		}

		MapServices.Place place() {
			return new MapServices.Place(label, point);
		}
	}
}
