/*
 * A value type for one route instruction: a Turn with its display arrow, Spanish instruction text,
 * an optional road name, a point and its position along the route. online builds an instruction
 * from string type and modifier values, and offline builds one from integer maneuver codes. Both
 * share turn() and roundabout() for the wording. spoken and in produce phrases meant for speech,
 * and the distance helpers round to 10 m below 1 km.
 */
package pe.brimelix.demo;

import java.util.Locale;

/** A route instruction with its position along the route. */
final class Maneuver {
    /**
     * Each constant carries a Unicode arrow used as its on-screen symbol.
     */
    enum Turn {
        STRAIGHT("\u2191"), LEFT("\u21b0"), RIGHT("\u21b1"), KEEP_LEFT("\u2196"), KEEP_RIGHT("\u2197"),
        UTURN("\u293e"), ROUNDABOUT("\u27f3"), STOP("\u25c6"), ARRIVE("\u2691");

        final String symbol;

        Turn(String symbol) { this.symbol = symbol; }
    }

    final Turn turn;
    final String instruction; // "Gira a la izquierda"
    final String road;        // street name; may be empty
    final FuelDirectory.Point point;
    final int pathIndex;      // -1 for online instructions
    /**
     * Offline instructions always store 0 here.
     */
    final double recordedMeters;
    final double elapsedSeconds;

    Maneuver(Turn turn, String instruction, String road, FuelDirectory.Point point,
            int pathIndex, double recordedMeters, double elapsedSeconds) {
        this.turn = turn; this.instruction = instruction; this.road = road; this.point = point;
        this.pathIndex = pathIndex; this.recordedMeters = recordedMeters; this.elapsedSeconds = elapsedSeconds;
    }

    String spoken() {
        // Arrival and stop phrases leave out the road name.
        if (road.isEmpty() || turn == Turn.ARRIVE || turn == Turn.STOP) return instruction;
        return instruction + " por " + road;
    }

    String in(double meters) {
        // Below 25 m only the instruction is spoken. Otherwise it is prefixed and lowercased with
        // Locale.ROOT, road name included: 180 m gives "En 180 metros, gira a la izquierda".
        return meters < 25 ? spoken()
            : "En " + spokenDistance(meters) + ", " + spoken().toLowerCase(Locale.ROOT);
    }

    /** TTS-oriented distances: 180 metros, not a bare digit followed by the letter m. */
    static String spokenDistance(double meters) {
        // Rounds to the nearest 10 with a floor of 10: 3 m gives "10 metros" and 184 gives "180
        // metros". Values from 995 up to 999 round to "1000 metros", because the kilometre branch
        // only starts at 1000.
        if (meters < 1000) return Math.max(10, Math.round(meters / 10) * 10) + " metros";
        return metricDistance(meters).replace("km", "kilómetros");
    }

    static String metricDistance(double meters) {
        // Display form: negative distances show as "0 m".
        if (meters < 1000) return Math.max(0, Math.round(meters / 10) * 10) + " m";
        // One decimal in the es-PE locale; Formatter rounds half up, so 1250 m shows as 1.3 km
        // with that locale's separator.
        return String.format(new Locale("es", "PE"), "%.1f km", meters / 1000);
    }

    static Maneuver online(String type, String modifier, String road, int exit,
            FuelDirectory.Point point, double recordedMeters, double elapsedSeconds, boolean target) {
        Turn turn; String text;
        switch (type) {
            case "arrive":
                // target tells the final destination apart from an intermediate stop.
                turn = target ? Turn.ARRIVE : Turn.STOP;
                text = target ? "Llegas al destino" : "Llegas a la parada";
                break;
            case "roundabout": case "rotary": case "roundabout turn":
                turn = Turn.ROUNDABOUT; text = roundabout(exit); break;
            case "off ramp": case "on ramp": case "fork": case "merge":
                // Branching types always give the keep-left or keep-right variants. For an off
                // ramp the text is replaced: "slight right" becomes "Toma la salida a la derecha",
                // and a straight modifier becomes just "Toma la salida".
                turn = direction(modifier, true); text = turn(turn);
                if (type.equals("off ramp"))
                    text = "Toma la salida" + (turn == Turn.KEEP_LEFT ? " a la izquierda" :
                        turn == Turn.KEEP_RIGHT ? " a la derecha" : "");
                break;
            default: turn = direction(modifier, false); text = turn(turn); break;
        }
        return new Maneuver(turn, text, road, point, -1, recordedMeters, elapsedSeconds);
    }

    static Maneuver offline(int maneuver, int exit, FuelDirectory.Point point,
            int pathIndex, double elapsedSeconds) {
        Turn turn;
        // Codes are grouped into turns; any code not listed returns null, which callers have to
        // handle.
        switch (maneuver) {
            case 1: turn = Turn.STRAIGHT; break;
            case 2: case 4: turn = Turn.LEFT; break;
            case 3: case 8: case 17: turn = Turn.KEEP_LEFT; break;
            case 5: case 7: turn = Turn.RIGHT; break;
            case 6: case 9: case 18: turn = Turn.KEEP_RIGHT; break;
            case 10: case 11: case 15: turn = Turn.UTURN; break;
            case 13: case 14: turn = Turn.ROUNDABOUT; break;
            default: return null; // other maneuver types produce no instruction
        }
        String text = turn == Turn.ROUNDABOUT ? roundabout(exit) : turn(turn);
        return new Maneuver(turn, text, "", point, pathIndex, 0, elapsedSeconds);
    }

    private static Turn direction(String modifier, boolean branch) {
        // Only the exact "uturn" string matches here. Left is tested before right, and "sharp
        // left" gives LEFT while "slight left" gives KEEP_LEFT. Any other value, including an
        // empty string, gives STRAIGHT.
        if (modifier.equals("uturn")) return Turn.UTURN;
        if (modifier.contains("left"))
            return branch || modifier.startsWith("slight") ? Turn.KEEP_LEFT : Turn.LEFT;
        if (modifier.contains("right"))
            return branch || modifier.startsWith("slight") ? Turn.KEEP_RIGHT : Turn.RIGHT;
        return Turn.STRAIGHT;
    }

    private static String turn(Turn turn) {
        switch (turn) {
            case LEFT: return "Gira a la izquierda";
            case RIGHT: return "Gira a la derecha";
            case KEEP_LEFT: return "Mantente a la izquierda";
            case KEEP_RIGHT: return "Mantente a la derecha";
            case UTURN: return "Da media vuelta";
            // Covers STRAIGHT and any Turn not listed above.
            default: return "Sigue recto";
        }
    }

    private static String roundabout(int exit) {
        // An exit of 0 or less gives the generic phrase for entering the roundabout.
        return exit > 0 ? "Toma la salida " + exit + " de la rotonda" : "Entra a la rotonda";
    }
}
