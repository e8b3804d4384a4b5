/*
 * Builds ChatML-style prompt strings for an on-device language model and post-processes its
 * output. mayControl and needsNetwork are keyword prefilters run on normalized text. classify
 * wraps an utterance in few-shot examples that ask for one code; GRAMMAR lists the 13 allowed
 * codes, and command maps a code back to a canonical Spanish command phrase. answer builds a
 * short-reply prompt, and firstSentence trims the completion to its first sentence. Both prompts
 * pass the user text through prompt, which removes markup characters and caps the length.
 */
package pe.brimelix.demo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Chat-template prompts for on-device intent classification and short answers. */
final class LocalIntent {
    /**
     * The keywords are written without accents, so they only match text that has already been
     * normalized. Wrapping in .* with matches() means that any whole word from the list anywhere
     * in the text is enough.
     */
    private static final Pattern CONTROLS = Pattern.compile(".*\\b(camaras?|vista|" +
        "espejo|lado|costado|volante|acompanante|pasajero|copiloto|conductor|frente|atras|detras|arriba|alrededores|parachoques|retroceso|" +
        "pantalla|mapa|combustible|gasolina|glp|tanque|autonomia|voltaje|" +
        "refrigerante|motor|viaje|giro|llegar)\\b.*");
    private static final Pattern CURRENT_DATA = Pattern.compile(".*\\b(trafico|clima|" +
        "hoy|ahora|actual|actuales|en vivo|noticias|precio|precios)\\b.*");

    private static final String CLASSIFY =
        "You classify automotive dashboard requests in Spanish. Return one exact code. " +
        "FRONT: front camera. REAR: back camera. LEFT: driver side. RIGHT: passenger or " +
        "copilot side. PANORAMA: bird's-eye camera. HOME: dashboard. MAP: map. GASOLINA: " +
        "petrol level. GLP: LPG level. PROGRESS: remaining travel. TURN: upcoming turn. " +
        "MOTOR: engine readings. NONE: not a dashboard request.";

    /**
     * Wraps text in ChatML start and end markers with the role name on the first line.
     */
    private static String role(String role, String text) {
        return "<|im_start|>" + role + "\n" + text + "<|im_end|>\n";
    }

    /**
     * A grammar in llama.cpp GBNF syntax that limits the reply to one of the 13 codes; these are
     * the same codes command() maps.
     */
    static final String GRAMMAR =
        "root ::= \"FRONT\" | \"REAR\" | \"LEFT\" | \"RIGHT\" | \"PANORAMA\" | " +
        "\"MAP\" | \"HOME\" | \"GASOLINA\" | \"GLP\" | \"PROGRESS\" | " +
        "\"TURN\" | \"MOTOR\" | \"NONE\"";
    /**
     * Few-shot user/assistant pairs. GASOLINA, GLP, PROGRESS, TURN and MOTOR have no example and
     * rely on the descriptions in CLASSIFY alone.
     */
    private static final String EXAMPLES = role("user", "¿Qué tal un chiste sobre los perros?") +
        role("assistant", "NONE") +
        role("user", "Veo poco delante, ¿me muestras esa cámara?") +
        role("assistant", "FRONT") +
        role("user", "Quiero ver el espacio detrás del auto") +
        role("assistant", "REAR") +
        role("user", "Pon lo que se ve por el espejo del conductor") +
        role("assistant", "LEFT") +
        role("user", "Pon la vista cenital alrededor de todo el auto") +
        role("assistant", "PANORAMA") +
        role("user", "Vuelve a la pantalla principal") +
        role("assistant", "HOME") +
        role("user", "Quiero ver el plano de la ruta") +
        role("assistant", "MAP") +
        role("user", "Quiero ver lo que pasa al lado del asiento del acompañante") +
        role("assistant", "RIGHT");
    private static final String ANSWER =
        "Eres el asistente local Argos. Responde con una o dos frases breves en español. " +
        "Explica conceptos generales. Autonomía de combustible es la distancia que se " +
        "estima recorrer antes de volver a abastecerse. Si piden datos del automóvil, " +
        "rutas, precios, clima o hechos en tiempo real, indica que debes consultarlos en " +
        "el panel o en línea. Si no sabes algo, dilo con claridad. Evita números " +
        "inventados e instrucciones sobre la conducción.";

    private LocalIntent() {}

    static boolean mayControl(String utterance) {
        String normalized = Commands.commandWords(utterance);
        // True only when the text does not decline the action and contains a control keyword.
        return !Commands.declinesAction(normalized) && CONTROLS.matcher(normalized).matches();
    }

    /** Only explicitly real-time questions require a network lookup. */
    static boolean needsNetwork(String utterance) {
        // This uses normalize rather than commandWords; CURRENT_DATA includes the two-word phrase
        // "en vivo".
        String normalized = Commands.normalize(utterance);
        return CURRENT_DATA.matcher(normalized).matches();
    }

    static String classify(String utterance) {
        String normalized = Commands.commandWords(utterance);
        // A bracketed hint after the user text steers cases the examples cover weakly: companion
        // words point to RIGHT, overhead wording points to PANORAMA, and a question word at the
        // start points to a general question. The first pattern that matches wins.
        String hint = normalized.matches(".*\\b(acompanante|copiloto|pasajero delantero)\\b.*")
            ? " (del lado del copiloto, a la derecha)"
            : normalized.matches(".*\\b(desde arriba|cenital)\\b.*")
            ? " (solicita una cámara cenital)"
            : normalized.matches("^(?:quien|quienes|cuando|por que) .*")
            ? " (pregunta general)" : "";
        // The hint is appended to the raw utterance, not to the normalized form.
        return prompt(CLASSIFY, EXAMPLES, utterance + hint);
    }

    static String answer(String utterance) {
        return prompt(ANSWER, "", utterance);
    }

    static String firstSentence(String completion) {
        // The lazy, DOTALL pattern removes each closed think block on its own, and then whitespace
        // is collapsed.
        String clean = completion.replaceAll("(?s)<think>.*?</think>", "")
            .replaceAll("\\s+", " ").trim();
        // An unterminated reasoning block yields no answer rather than being read aloud.
        if (clean.startsWith("<think>")) return "";
        // A sentence ends at . ! or ? followed by a space or the end of the text, so "3.5" does
        // not split. "Hola. ¿Qué tal?" gives "Hola.", and text with no terminator comes back
        // whole.
        Matcher match = Pattern.compile("[.!?](?=\\s|$)").matcher(clean);
        return match.find() ? clean.substring(0, match.end()) : clean;
    }

    private static String prompt(String system, String examples, String utterance) {
        // Angle brackets become spaces so user text cannot form chat markers or think tags.
        // Control characters, newlines included, become spaces, and the result is trimmed and cut
        // to 220 characters.
        String safe = utterance.replace('<', ' ').replace('>', ' ')
            .replaceAll("[\\p{Cntrl}]", " ").trim();
        if (safe.length() > 220) safe = safe.substring(0, 220);
        // The assistant turn opens with an empty, already closed think block, so the model answers
        // directly.
        return role("system", system) + examples + role("user", safe) +
            "<|im_start|>assistant\n<think>\n\n</think>\n\n";
    }

    static String command(String classification) {
        // Surrounding whitespace in the model output is tolerated; NONE or any unknown text gives
        // an empty string, meaning no command.
        switch (classification.trim()) {
            case "FRONT": return "cámara delantera";
            case "REAR": return "vista de retroceso";
            case "LEFT": return "cámara izquierda";
            case "RIGHT": return "cámara derecha";
            case "PANORAMA": return "vista 360";
            case "MAP": return "mapa";
            case "HOME": return "inicio";
            case "GASOLINA": return "cuánta gasolina me queda";
            case "GLP": return "cuánto glp me queda";
            case "PROGRESS": return "cuánto falta";
            case "TURN": return "repite la indicación";
            case "MOTOR": return "datos del motor";
            default: return "";
        }
    }
}
