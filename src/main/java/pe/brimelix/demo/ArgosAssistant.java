package pe.brimelix.demo;

import android.service.voice.VoiceInteractionService;

/** Servicio de asistente de voz del sistema. */
public final class ArgosAssistant extends VoiceInteractionService {}
