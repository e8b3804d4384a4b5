/*
 * Turns a spoken Spanish transcript into an Action describing what the app should do. normalize
 * reduces text to lowercase ASCII words, and the wake-word patterns detect or strip a leading
 * assistant name. parse strips that name, then tries its rules in a fixed order and returns the
 * first match, so reordering the checks changes which command wins. Free-text values are mapped
 * back to their original spelling by counting words: originalTail handles a tail of the sentence
 * and originalRoute handles a span in the middle.
 */
package pe.brimelix.demo;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Commands {
    /**
     * Produces the form every pattern in this class expects, e.g. "¿Llévame a Ñaña!" becomes
     * "llevame a nana". NFD splits accented letters into a base letter plus combining marks, and
     * the marks are then deleted.
     */
    static String normalize(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Lowercasing runs after the marks are gone. Anything outside a-z, 0-9 and space becomes a
        // space, so punctuation separates words, and letters that have no ASCII base are lost.
        // Runs of spaces collapse and the ends are trimmed, so single spaces always divide words.
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]+", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Only the strict names argo, argos and jarvis count, optionally after "oye" or "hola";
     * misheard variants do not open the gate.
     */
    static boolean wakeGate(String text) {
        return !wakeKeyword(text).isEmpty();
    }

    static String wakeKeyword(String text) {
        Matcher matcher = WAKE_GATE.matcher(normalize(text));
        if (!matcher.find()) return "";
        // Returns "" when there is no wake word, and otherwise "argos" or "jarvis", because "argo"
        // is reported as "argos".
        return matcher.group(1).equals("argo") ? "argos" : matcher.group(1);
    }

    static String commandWords(String text) {
        // Strips the leading wake phrase, including the misheard spellings in WAKE. For "Oye
        // Jarvis, abre la cámara" this returns "abre la camara", and text with no wake phrase
        // comes back normalized but otherwise unchanged.
        return WAKE.matcher(normalize(text)).replaceFirst("");
    }

    static String afterSpokenWake(String text) {
        return afterSpokenWake(text, "");
    }

    /**
     * Returns null when no wake form is recognised at all. It returns "" when the wake word is the
     * whole utterance, and otherwise the rest of the original text after the wake word.
     */
    static String afterSpokenWake(String text, String keyword) {
        String normalized = normalize(text);
        String words = WAKE.matcher(normalized).replaceFirst("");
        // An unchanged string means WAKE removed nothing. The extra Argos forms are tried only
        // when the caller's keyword is "argos".
        if (words.equals(normalized) && keyword.equals("argos")) {
            // These whole-utterance mishearings count as a bare wake word with no command.
            if (normalized.matches("la luz|hoy eran dos|oye arcos|arcos")) return "";
            Matcher matcher = ARGOS_TRANSCRIPTION.matcher(normalized);
            if (matcher.find()) {
                String value = originalTail(text, normalized, normalized.substring(matcher.end()));
                // Words such as "arroz" or "algo" are common speech, so they are accepted as a
                // wake word only if the rest parses. For example, "arroz pon musica" yields "pon
                // musica", which parses as MUSIC_PLAY.
                if (parse(value).kind != Kind.UNKNOWN) return value;
            }
        }
        if (words.equals(normalized)) words = WAKE_TRANSCRIPTION.matcher(normalized).replaceFirst("");
        // Neither the strict nor the misheard forms matched, so the utterance was not addressed to
        // the assistant.
        if (words.equals(normalized)) return null;
        return originalTail(text, normalized, words);
    }

    static Action parse(String text) {
        String words = commandWords(text);
        // Runs before every other rule, so a sentence that starts with a refusal such as "no me
        // lleves" yields UNKNOWN even if a later rule would match.
        if (declinesAction(words)) return simple(Kind.UNKNOWN);
        Matcher local = LOCAL_PREFIX.matcher(words);
        // Here group(1) is null when nothing follows the prefix, and originalTail turns that into
        // "", so "qwen" alone yields LOCAL with an empty query.
        if (local.matches()) return query(Kind.LOCAL, originalTail(text, normalize(text), local.group(1)));
        if (words.matches("(?:muestra |dime )?(?:datos del motor|telemetria|estado del motor|rpm|revoluciones del motor|voltaje (?:del motor|de la ecu)|temperatura del refrigerante)")) return simple(Kind.VEHICLE_STATUS);
        // The wake-free text in its original spelling. From here on, original and words form the
        // pair passed to originalTail, since neither contains the wake phrase.
        String original = originalTail(text, normalize(text), words);
        if (words.isEmpty()) return simple(Kind.UNKNOWN);
        // Fixed driving phrases are checked before the prefix and question rules. Otherwise "que
        // sigue" would fall to the generic question rule further down and become an ONLINE query.
        Kind drivingCommand = drivingCommand(words);
        if (drivingCommand != Kind.UNKNOWN) return simple(drivingCommand);
        Matcher chat = CHAT_PREFIX.matcher(words);
        if (chat.matches()) return query(Kind.CHATGPT, originalTail(original, words, chat.group(1)));
        Matcher online = ONLINE_PREFIX.matcher(words);
        if (online.matches()) return query(Kind.ONLINE, originalTail(original, words, online.group(1)));
        Matcher web = WEB_PREFIX.matcher(words);
        if (web.matches()) return query(Kind.WEB, originalTail(original, words, web.group(1)));
        Matcher place = PLACE_PREFIX.matcher(words);
        if (place.matches()) {
            // The tail keeps the original punctuation. For "¿Dónde está el Parque Kennedy?", two
            // words are dropped and "el Parque Kennedy?" is left; the trailing "?" is then
            // removed.
            String query = originalTail(original, words, place.group(1)).replaceFirst("[?!]+$", "").trim();
            return query(Kind.PLACES, query);
        }
        // Natural gas or diesel mentioned in a fuel context is reported as unsupported. Because
        // this runs first, those requests never reach the FACILITO or STATIONS rules.
        if (otherFuel(words) && (words.matches("(?:gnv|g n v|gas natural|diesel)") || words.matches(".*\\b(autonomia|queda|quedan|tanque|precio|precios|grifo|grifos|facilito|busca)\\b.*")))
            return simple(Kind.FUEL_UNSUPPORTED);
        if (words.matches("(?:abre |abrir |entra a |consulta en )?facilito(?: .+)?")) return new Action(Kind.FACILITO, null, fuelIn(words), null, false, false);
        if (words.matches("(?:(?:vuelve|regresa|ir) al )?inicio|panel|volver al inicio")) return simple(Kind.HOME);
        if (words.matches("(?:(?:vuelve|regresa|volver|ir) al |abre el |muestra el )?mapa(?: demo)?|(?:cierra|cerrar|apaga|desactiva) (la )?camara|salir de (la )?camara")) return simple(Kind.MAP);
        Matcher route = ROUTE_TO.matcher(words);
        boolean routeCommand = route.matches();
        // The demo stations are routed by their normalized name with a leading "la " removed, e.g.
        // "ruta a la estacion los olivos" gives "estacion los olivos".
        if (routeCommand && route.group(1).matches("(?:la )?estacion (alameda|parque norte|mirador|los olivos|costa sur)"))
            return query(Kind.ROUTE, route.group(1).replaceFirst("^la ", ""));
        boolean cameraRequest = false;
        // Any travel verb marks a station search as one that should also start a route. For
        // example, "llevame al grifo mas barato" gives STATIONS with cheapest and startRoute set.
        boolean routeAction = routeCommand || words.matches(".*\\b(ruta|llevame|navega|navegar|vamos|ir)\\b.*");
        DemoData.Fuel fuel = fuelIn(words);
        if (words.matches(".*\\b(grifo|grifos|gasolinera|gasolineras|repostar|abastecer)\\b.*") ||
                (words.matches(".*\\b(precio|precios|cuesta|costaria|estacion|estaciones)\\b.*") && fuel != null) ||
                words.matches("(?:precios|muestra precios|consulta precios|precios de combustible)") ||
                (fuel != null && words.matches("(?:busca|buscame|encuentra) (?:el |la )?(?:glp|gas(?: licuado)?|gasolina|gasohol)\\b.*"))) {
            boolean cheapest = words.contains("barat") || words.contains("econom") ||
                    words.contains("menor precio") || words.contains("mejor precio") || words.contains("menos precio");
            Matcher area = FUEL_AREA.matcher(words);
            // FUEL_AREA needs spaces around "en" or "cerca de". For "grifos de glp en San Isidro",
            // the area is "San Isidro" in its original spelling.
            String value = area.find() ? originalTail(original, words, area.group(1)) : null;
            // A demo keyword overrides any area that was found.
            if (words.matches(".*\\b(demo|simulado|simulacion)\\b.*")) value = "demo";
            return new Action(Kind.STATIONS, null, fuel, value, cheapest, routeAction);
        }
        // ROUTE_TO can drop a trailing "por favor", so the destination is not always a tail of the
        // sentence. It is therefore located by word position.
        if (routeCommand) return query(Kind.ROUTE, originalRoute(original, words, route));
        if (words.matches("casa|mi casa|trabajo|mi trabajo|plaza( central)?")) return query(Kind.ROUTE, words);
        if (words.matches("(?:abre |muestra |pon |gira )?(?:el |la )?(?:jac (?:en )?(?:360|trescientos sesenta)(?: grados)?|modelo (?:en )?(?:3d|3 d|tres d))")) return camera(CameraSource.View.MODEL);
        // Only sets a flag; the specific side phrases below are matched whether or not the flag is
        // set.
        if (words.matches(".*\\b(camara|camaras|vista|visualiza)\\b.*") ||
                words.matches(CAMERA_REQUEST + "(?:de |al |a la )?(?:derecha|izquierda|" +
                        CAMERA_FRONT + "|" + CAMERA_REAR + "|360)")) cameraRequest = true;
        if (words.matches(CAMERA_REQUEST + "(?:el )?(?:lado|costado) del (?:copiloto|pasajero|acompanante)"))
            return camera(CameraSource.View.RIGHT);
        if (words.matches(CAMERA_REQUEST + "(?:el )?(?:lado|costado) del conductor"))
            return camera(CameraSource.View.LEFT);
        if (cameraRequest) {
            // The order of these checks settles mixed requests. For example, "camara trasera
            // derecha" gives RIGHT because right is tested before rear.
            if (words.matches(".*\\b(360|3 60|trescientos sesenta|tres sesenta)\\b.*")) return camera(CameraSource.View.MODEL);
            if (words.matches(".*\\b(cenital|panoramica|desde arriba)\\b.*")) return camera(CameraSource.View.SURROUND);
            if (words.matches(".*\\b(derecha|derecho|copiloto|pasajero|acompanante)\\b.*")) return camera(CameraSource.View.RIGHT);
            if (words.matches(".*\\b(izquierda|izquierdo|conductor)\\b.*")) return camera(CameraSource.View.LEFT);
            if (words.matches(".*\\b(" + CAMERA_REAR + ")\\b.*")) return camera(CameraSource.View.REAR);
            if (words.matches(".*\\b(" + CAMERA_FRONT + ")\\b.*")) return camera(CameraSource.View.FRONT);
            // CAMERA_REQUEST can match an empty string, so a bare "camara" also lists the cameras.
            // A camera request with no recognised direction falls through to the later rules.
            if (words.matches(CAMERA_REQUEST + "camaras?")) return simple(Kind.CAMERAS);
        }
        // Longer "me alcanza para llegar ..." phrases end up here. The exact short phrase was
        // already taken as GUIDE_FUEL by drivingCommand.
        if (words.matches(".*\\b(autonomia|combustible|tanque)\\b.*") ||
                (words.matches(".*\\b(kilometros|queda|quedan|nivel|cuanto|cuanta)\\b.*") && fuel != null) ||
                words.matches("cuantos kilometros(?: me)? quedan.*|cuanto me queda.*|me alcanza para llegar.*") || words.matches("gasolina|gas|glp"))
            return new Action(Kind.FUEL, null, fuel, null, false, false);
        if (words.matches("ayuda|comandos|que puedes hacer|como funciona (?:argos|jarvis)")) return simple(Kind.HELP);
        Matcher search = SEARCH_PREFIX.matcher(words);
        if (search.matches()) return query(Kind.SEARCH, originalTail(original, words, search.group(1)));
        // This is the last resort before UNKNOWN: any sentence that opens with a question word is
        // sent online as the whole original text.
        if (words.matches("(quien|quienes|que|cual|cuales|cuando|como|donde|por que|cuantos|cuantas) .+")) return query(Kind.ONLINE, original);
        return simple(Kind.UNKNOWN);
    }

    /**
     * Every pattern here must match the whole normalized text, so only these exact phrasings are
     * accepted, and the first matching group wins.
     */
    private static Kind drivingCommand(String words) {
        if (words.matches("(?:y )?(?:cuanto (?:falta|nos falta|me falta|queda de viaje)(?: para llegar)?|cuantos kilometros faltan(?: para llegar)?|cuanto tiempo falta|a que hora (?:llego|llegamos)|cuando (?:llego|llegamos)|como (?:voy|vamos)(?: en la ruta)?|estado de la ruta)"))
            return Kind.GUIDE_PROGRESS;
        if (words.matches("(?:y )?(?:que sigue|que hago ahora|por donde sigo|(?:cual es |dime )?(?:el |la )?(?:proxim[oa]|siguiente) (?:giro|maniobra|fido)|repite (?:la |el )?(?:indicacion|giro|instruccion)|proximo giro)"))
            return Kind.GUIDE_NEXT;
        if (words.matches("(?:inicia|empieza|comienza|activa) (?:la )?(?:guia|navegacion)|guiame|iniciar viaje"))
            return Kind.GUIDE_START;
        if (words.matches("(?:vuelve|volver|regresa|regresar) a (?:la |mi )?ruta|(?:muestra|abre) (?:la |mi )?ruta actual|continuar el viaje"))
            return Kind.GUIDE_RESUME;
        if (words.matches("(?:cancela|termina|finaliza|deten|para) (?:la |el )?(?:guia|navegacion|ruta|viaje)"))
            return Kind.GUIDE_STOP;
        if (words.matches("(?:recalcula|recalcular|(?:se )?de calcula)(?: (?:la |mi )?ruta)?"))
            return Kind.GUIDE_REROUTE;
        if (words.matches("(?:silencia|calla|desactiva) (?:las |la )?(?:indicaciones|voz de la ruta|guia hablada)"))
            return Kind.GUIDE_SILENCE;
        if (words.matches("(?:activa|reanuda) (?:las |la )?(?:indicaciones|voz de la ruta|guia hablada)"))
            return Kind.GUIDE_SOUND;
        if (words.matches("autonomia (?:del|para el) viaje|(?:me alcanza|alcanza el combustible) para llegar"))
            return Kind.GUIDE_FUEL;
        if (words.matches("(?:pon|reanuda|reproduce|continua) (?:la )?musica")) return Kind.MUSIC_PLAY;
        if (words.matches("(?:pausa|deten|para) (?:la )?(?:musica|cancion|reproduccion)")) return Kind.MUSIC_PAUSE;
        if (words.matches("musica|control de musica")) return Kind.MUSIC_TOGGLE;
        if (words.matches("(?:siguiente|proxima) (?:cancion|pista)|(?:pasa|salta) (?:la |a la )?cancion")) return Kind.MUSIC_NEXT;
        if (words.matches("(?:cancion|pista) anterior|(?:anterior) (?:cancion|pista)")) return Kind.MUSIC_PREVIOUS;
        if (words.matches("abre (?:el |mi |en )?(?:reproductor|aplicacion de musica|app de musica)")) return Kind.MUSIC_APP;
        return Kind.UNKNOWN;
    }

    static boolean isTravelQuestion(Kind kind) {
        return kind == Kind.GUIDE_PROGRESS || kind == Kind.GUIDE_NEXT || kind == Kind.GUIDE_FUEL;
    }

    /**
     * Returns 0 to cancel, -1 when the text is not a choice, and 1 to 5 for the option picked.
     */
    static int routeChoice(String text) {
        String words = commandWords(text);
        if (words.matches("cancela(?:r)?(?: (?:la )?(?:busqueda|seleccion))?|(?:no|ninguna|ninguno)")) return 0;
        Matcher choice = ROUTE_CHOICE.matcher(words);
        if (!choice.matches()) return -1;
        // The first character of the captured word decides the choice: 'p' covers primera and
        // primero, 'u' covers uno and una, 's' covers segundo, and 't' covers tercero and tres.
        switch (choice.group(1).charAt(0)) {
            case '1':
            case 'p':
            case 'u':
                return 1;
            case '2':
            case 'd':
            case 's':
                return 2;
            case '3':
            case 't':
                return 3;
            default:
                // Both "cuatro" and "cinco" start with 'c', so the whole word is checked; every
                // remaining alternative means 5.
                return choice.group(1).matches("cuart[oa]|cuatro|4") ? 4 : 5;
        }
    }

    // Returns the destination words as written in the original text, located by word position.
    private static String originalRoute(String original, String normalized, Matcher route) {
        // Counts the normalized words before the destination. For "llevame a la plaza de armas por
        // favor", index is 2 and count is 4. This relies on each normalized word lining up with
        // one WORD match in the original text.
        int index = normalized.substring(0, route.start(1)).trim().split(" ").length;
        int count = route.group(1).split(" ").length;
        Matcher words = WORD.matcher(original);
        while (words.find()) {
            // The post-decrement skips exactly index words before the destination starts.
            if (index-- > 0) continue;
            int start = words.start();
            // Advances count - 1 more words, so end() lands on the last word of the destination.
            while (--count > 0 && words.find()) {
            }
            return original.substring(start, words.end());
        }
        // Falls back to the normalized destination when the original text has fewer words than
        // expected.
        return route.group(1);
    }

    // Maps a tail of the normalized text back to the same words in the original text.
    private static String originalTail(String original, String normalized, String tail) {
        // Also covers a regex group that matched nothing.
        if (tail == null || tail.isEmpty()) return "";
        if (normalized.equals(tail)) return original.trim();
        // The number of leading words to drop, assuming the tail is a word suffix of normalized.
        // For example, 5 words with a 3-word tail gives 2.
        int remove = normalized.split(" ").length - tail.split(" ").length;
        Matcher matcher = WORD.matcher(original);
        while (matcher.find()) {
            // Returns everything from the first kept word to the end, including its accents and
            // trailing punctuation.
            if (remove-- == 0) return original.substring(matcher.start()).trim();
        }
        return tail;
    }

    /**
     * Unsupported fuels return null first. LPG terms are checked before gasoline terms, so a
     * sentence mentioning both counts as LPG, and a bare "gas" also means LPG.
     */
    private static DemoData.Fuel fuelIn(String words) {
        if (otherFuel(words)) return null;
        if (words.matches(".*\\b(glp|g l p|gas licuado)\\b.*")) return DemoData.Fuel.LPG;
        if (words.matches(".*\\b(gasolina|gasohol|regular|premium)\\b.*")) return DemoData.Fuel.GASOLINE;
        if (words.matches(".*\\bgas\\b.*")) return DemoData.Fuel.LPG;
        return null;
    }

    static boolean otherFuel(String words) { return words.matches(".*\\b(gnv|g n v|gas natural|diesel)\\b.*"); }

    static boolean declinesAction(String words) {
        // Anchored at the start of the wake-free words, so a refusal only counts when it opens the
        // sentence.
        return words.matches("^(?:no (?:me )?(?:quiero|abras|muestres|cambies|muevas|lleves|pongas|enciendas|prendas|actives|navegues)|evita|si pudieras no)\\b.*");
    }

    /**
     * The factory methods below fill only the field their kind uses and leave the rest null or
     * false.
     */
    private static Action camera(CameraSource.View view) {
        return new Action(Kind.CAMERA, view, null, null, false, false);
    }

    private static Action query(Kind kind, String value) {
        return new Action(kind, null, null, value, false, false);
    }

    private static Action simple(Kind kind) {
        return new Action(kind, null, null, null, false, false);
    }

    /**
     * The result of a parse. In this class, camera is set only for CAMERA and fuel only for
     * STATIONS, FACILITO and FUEL. query carries the destination, search text or station area, and
     * cheapest and startRoute are set only by the station rule.
     */
    static final class Action {
        final Kind kind;
        final CameraSource.View camera;
        final DemoData.Fuel fuel;
        final String query;
        final boolean cheapest;
        final boolean startRoute;

        Action(Kind kind, CameraSource.View camera, DemoData.Fuel fuel, String query, boolean cheapest, boolean startRoute) {
            this.kind = kind;
            this.camera = camera;
            this.fuel = fuel;
            this.query = query;
            this.cheapest = cheapest;
            this.startRoute = startRoute;
        }
    }

    enum Kind {
        HOME, CAMERAS, CAMERA, FUEL, FUEL_UNSUPPORTED, STATIONS, FACILITO, ROUTE, MAP,
        ONLINE, SEARCH, WEB, PLACES, LOCAL, VEHICLE_STATUS, CHATGPT, HELP,
        GUIDE_START, GUIDE_RESUME, GUIDE_STOP, GUIDE_PROGRESS, GUIDE_NEXT,
        GUIDE_REROUTE, GUIDE_SILENCE, GUIDE_SOUND, GUIDE_FUEL,
        MUSIC_PLAY, MUSIC_PAUSE, MUSIC_TOGGLE, MUSIC_NEXT, MUSIC_PREVIOUS, MUSIC_APP,
        UNKNOWN
    }

    private static final String CAMERA_FRONT =
            "delante|adelante|delantera|frente|enfrente|frontal";
    private static final String CAMERA_REAR =
            "atras|detras|trasera|posterior|reversa|retroceso";
    /**
     * Both the verb and the article are optional, so the whole prefix can match nothing.
     */
    private static final String CAMERA_REQUEST =
            "(?:(?:abre|muestra(?:me)?|ensena(?:me)?|activa|pon(?:me)?|prende|enciende|quiero ver|ver) )?(?:la |el |las )?";
    private static final Pattern WAKE =
            Pattern.compile("^(?:oye |hola )?(?:argos?|jarvis|jarvi|yarvis|yarvi|harvis|charvis|jar bis)\\b\\s*");
    private static final Pattern WAKE_GATE =
            Pattern.compile("^(?:oye |hola )?(argos?|jarvis)\\b");
    private static final Pattern ARGOS_TRANSCRIPTION =
            Pattern.compile("^(?:oye |hola )?(?:arroz|el bus|algo|ar gos)\\b\\s*");
    private static final Pattern WAKE_TRANSCRIPTION =
            Pattern.compile("^(?:oye |hola )?(?:cerviz|cervis|servis|jervis|jarviz|carviz|carmen|carnes|car vis|car mis|claro vis|claro mis|jaro bis|jar o bis|jardines|la luis|dejar mis|estar mis)\\b\\s*");
    /**
     * Includes combining marks so that an accented word in decomposed form still counts as one
     * word during word counting.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}\\p{N}]+");
    /**
     * The lazy destination group lets a trailing "por favor" or "puedes ponerme la ruta" fall into
     * the optional suffix, so it is not captured as part of the place name.
     */
    private static final Pattern ROUTE_TO = Pattern.compile("^(?:puedes |podrias )?(?:pon(?:er)?(?:me)? (?:una |la )?(?:ruta|mapa)|dame (?:una |la )?ruta|ruta|llevame|llevadme|vamos(?: a ir)?|quiero (?:ir|viajar|que me lleves)|ir|navega|navegar|guiame|como (?:llego|llegar)|dirigeme|cambia (?:el |de )?destino)(?: por favor)?(?: hasta| hacia| a| al| para| se)?\\s+(.+?)(?: por favor| (?:puedes|pues) (?:ponerme|poner|trazar) (?:la |una )?ruta)?$");
    private static final Pattern ROUTE_CHOICE = Pattern.compile("^(?:(?:elige|escoge|selecciona|pon|quiero) )?(?:la |el )?(?:opcion |numero )?(primera?|primero|uno|una|1|segund[oa]|dos|2|tercer[oa]?|tres|3|cuart[oa]|cuatro|4|quint[oa]|cinco|5)(?: opcion)?$");
    private static final Pattern ONLINE_PREFIX =
            Pattern.compile("^(?:busca en wikipedia|consulta en wikipedia|wikipedia)\\s+(.+)$");
    private static final Pattern WEB_PREFIX =
            Pattern.compile("^(?:busca (?:en )?internet|busca en google|consulta (?:en )?internet|pregunta en internet)\\s+(.+)$");
    private static final Pattern PLACE_PREFIX =
            Pattern.compile("^(?:busca en (?:el mapa|mapas|google maps)|encuentra en el mapa|ubica|localiza|donde (?:esta|queda|se encuentra))\\s+(.+)$");
    private static final Pattern CHAT_PREFIX =
            Pattern.compile("^(?:(?:busca en|pregunta(?:le)? a|consulta (?:en|a)|abre) )?(?:chatgpt|chat gpt|chat g p t)(?: (.+))?$");
    private static final Pattern SEARCH_PREFIX =
            Pattern.compile("^(?:busca(?:me|r)?|encuentra|consulta|investiga)\\s+(.+)$");
    private static final Pattern LOCAL_PREFIX = Pattern.compile(
            "^(?:qwen|asistente local|pregunta(?:le)? a qwen|pregunta al asistente local|responde sin conexion)(?:\\s+(.*))?$");
    /**
     * Uses the first " en " or " cerca de " found in the text, and takes everything after it as
     * the area.
     */
    private static final Pattern FUEL_AREA = Pattern.compile("(?: en | cerca de )(.+)$");
}
