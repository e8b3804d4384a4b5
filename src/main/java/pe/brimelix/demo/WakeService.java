/*
 * Keeps an offline recognizer listening for the wake word and follow-up commands inside a
 * foreground service, holding a partial wake lock while the microphone is open. Static methods act
 * on the one running instance through running, plus static flags that can be set before it starts,
 * such as directOnStart and pauseRequested. Recognizer callbacks set one status string that is
 * shown in the ongoing notification and sent to an optional observer. Heard commands go to the
 * observer when one is attached; otherwise they are parsed and sent to music controls or drive
 * guidance, answered aloud for fuel, or deferred for the app. Listening begins only after
 * onStartCommand sets started, so listen must start the service first.
 */
package pe.brimelix.demo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

// Escucha conversacional local con foreground service.
public final class WakeService extends Service implements OfflineSpeech.Listener{
    /**
     * ENABLED is a key in the SETTINGS preferences; onStartCommand listens only while it is true,
     * and both the STOP action and error set it to false.
     */
    static final String ENABLED="hands_free", SETTINGS="jarvis-settings";
    private static final String CHANNEL="jarvis-listening", STOP="pe.brimelix.demo.STOP_LISTENING";
    /**
     * The same id is used by startForeground and by update's notify, so each status change
     * replaces the foreground notification.
     */
    private static final int NOTICE=8;
    interface Observer{ void voiceStatus(String status); void voiceLevel(float value); void voiceCommand(String heard); void voiceInterrupted(); }

    private static WakeService running; private static Observer observer;
    /**
     * These static fields outlive any instance: a pause or a direct-listen request made before the
     * service exists is applied in onCreate or onStartCommand, and dispatchingWake is true only
     * while heard is dispatching.
     */
    private static String deferred; private static long deferredAt; private static boolean directOnStart, pauseRequested, dispatchingWake;
    private SharedPreferences preferences; private OfflineSpeech speech; private VoiceOutput voice; private PowerManager.WakeLock wakeLock;
    private OfflineSpeech.FollowUp followUpRequested=OfflineSpeech.FollowUp.NONE; private boolean suspended, started; private String state="Preparando reconocimiento en español…";
    /**
     * From Android O a service started this way must promote itself to the foreground soon, which
     * onStartCommand does.
     */
    static void listen(Context context){ Intent intent=new Intent(context,WakeService.class); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)context.startForegroundService(intent); else context.startService(intent); }
    static void stop(Context context){ deferred=null; directOnStart=false; context.stopService(new Intent(context,WakeService.class)); }
    static void observe(Observer value){ observer=value; value.voiceStatus(running==null?"":running.state); }
    static void detach(Observer value){ if(observer==value)observer=null; }
    /**
     * The deferred command is cleared either way and returned only if at most 90,000 ms have
     * passed; deferred at 1,000,000 and taken at 1,095,000 gives 95,000, so null.
     */
    static String takeCommand(){ String command=deferred; deferred=null; return SystemClock.elapsedRealtime()-deferredAt<=90_000L?command:null; }
    /**
     * The request is stored even with no service running; a repeated value returns early, pausing
     * stops speech output and the microphone, and resuming restarts listening.
     */
    static void suspend(boolean value){ pauseRequested=value; if(running==null||running.suspended==value)return; running.suspended=value; if(value){ if(running.voice!=null)running.voice.stop(); running.releaseMicrophone(); running.update("Escucha en pausa"); }else running.resumeListening(); }
    static void playbackChanged(){
        if(running==null||!running.started||running.suspended||running.receivingCorrection)return;
        boolean playing=VoiceOutput.activePlayback()!=null;
        // The recognizer is restarted only when its mode must change: playback began during a
        // follow-up, or ended with a follow-up pending. resumeListening does nothing while speech
        // is active, so the release must come first.
        if((playing&&running.speech.isFollowingUp())||(!playing&&running.followUpRequested!=OfflineSpeech.FollowUp.NONE))running.releaseMicrophone();
        if(playing)running.update("Respondiendo · Pulsa el micrófono para interrumpir"); else running.ready();
        running.resumeListening();
    }

    // Si el servicio ya corre, la escucha directa se aplica de inmediato;
    // si no, se aplica al arrancar.
    static void listenOnce(){ if(running!=null&&running.started){ running.followUpRequested=OfflineSpeech.FollowUp.DIRECT; running.releaseMicrophone(); running.resumeListening(); } else directOnStart=true; }
    static void clearPendingDirectInput(){ directOnStart=false; }
    static boolean isRunning(){ return running!=null; }
    static boolean isSuspended(){ return pauseRequested; }
    static boolean fromWakeCommand(){ return dispatchingWake; }
    /**
     * A pending destination follow-up is never replaced by the travel one.
     */
    static void allowTravelFollowUp(){ if(running!=null&&DriveService.ready()&&running.followUpRequested!=OfflineSpeech.FollowUp.DESTINATION)running.followUpRequested=OfflineSpeech.FollowUp.TRAVEL; }
    static void allowDestinationFollowUp(){ if(running!=null)running.followUpRequested=OfflineSpeech.FollowUp.DESTINATION; }
    static void clearDestinationFollowUp(){
        if(running==null)return;
        if(running.followUpRequested==OfflineSpeech.FollowUp.DESTINATION)running.followUpRequested=OfflineSpeech.FollowUp.NONE;
        // Si la escucha sigue esperando un destino, se reinicia para dejarlo.
        if(running.speech.isChoosingDestination())reloadInput();
    }
    /**
     * Restarting picks up whatever followUpRequested holds at that moment.
     */
    static void reloadInput(){ if(running==null)return; running.releaseMicrophone(); running.resumeListening(); }

    @Override public void onCreate(){
        super.onCreate(); running=this; suspended=pauseRequested; preferences=getSharedPreferences(SETTINGS,MODE_PRIVATE); speech=new OfflineSpeech(this,this);
        wakeLock=getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"pe.brimelix.demo:voice");
        // Canal de importancia baja y sin insignia.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){ NotificationChannel channel=new NotificationChannel(CHANNEL,"Escucha de Argos",NotificationManager.IMPORTANCE_LOW); channel.setShowBadge(false); getSystemService(NotificationManager.class).createNotificationChannel(channel); }
    }
    @Override public int onStartCommand(Intent intent,int flags,int id){
        // This action comes from the notification's stop button; turning ENABLED off keeps a later
        // start from listening again.
        if(intent!=null&&STOP.equals(intent.getAction())){ preferences.edit().putBoolean(ENABLED,false).apply(); deferred=null; stopSelf(); return START_NOT_STICKY; }
        try{
            // From Android R the microphone foreground type is declared; a refusal lands in the
            // catch below, and error then disables listening and stops the service.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) startForeground(NOTICE,notification(state),ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE); else startForeground(NOTICE,notification(state));
            // started is set only after startForeground succeeds, and a pending direct-listen
            // request becomes the next follow-up mode.
            started=true; if(directOnStart){ directOnStart=false; followUpRequested=OfflineSpeech.FollowUp.DIRECT; }
            if(preferences.getBoolean(ENABLED,false))resumeListening(); else stopSelf();
        } catch(SecurityException | IllegalStateException e){ error("Abre Argos y activa el micrófono en la pantalla de la app."); }
        return START_NOT_STICKY;
    }
    private void resumeListening(){
        if(!started||suspended||speech.isActive())return;
        // The wake lock has no timeout; releaseMicrophone is what frees it.
        if(!wakeLock.isHeld()){ wakeLock.acquire(); update("Preparando escucha sin conexión…"); }
        // Mientras suena una respuesta se escucha sin seguimiento y la
        // petición de seguimiento pendiente se conserva.
        boolean speaking=VoiceOutput.activePlayback()!=null;
        OfflineSpeech.FollowUp mode=speaking?OfflineSpeech.FollowUp.NONE:followUpRequested;
        // El seguimiento de viaje solo vale si la guía sigue lista.
        if(mode==OfflineSpeech.FollowUp.TRAVEL&&!DriveService.ready())mode=OfflineSpeech.FollowUp.NONE;
        // The request is used up only when nothing is playing. DIRECT asked for during a reply
        // starts as NONE and stays pending until playbackChanged restarts the recognizer.
        if(!speaking)followUpRequested=OfflineSpeech.FollowUp.NONE; speech.start(mode);
    }
    /**
     * Stopping the microphone also ends any pending correction, so a restart is not mistaken for
     * one.
     */
    private void releaseMicrophone(){ receivingCorrection=false; speech.stop(); if(wakeLock.isHeld())wakeLock.release(); }
    /**
     * A playing reply comes first, then a waiting deferred command, then plain wake-word
     * listening.
     */
    @Override public void ready(){ update(VoiceOutput.activePlayback()!=null?"Respondiendo · Pulsa el micrófono para interrumpir":deferred==null?"Escuchando «Argos»":"Comando listo · Abre Argos"); }
    @Override public void activated(){ update("Argos te escucha · Di el comando"); }
    @Override public void followingUp(OfflineSpeech.FollowUp mode){ update(mode==OfflineSpeech.FollowUp.DESTINATION?"Te escucho · Di el número del destino":mode==OfflineSpeech.FollowUp.TRAVEL?"Te escucho · Pregunta por el viaje":"Te escucho · Di el comando"); }
    @Override public void level(float value){ if(observer!=null)observer.voiceLevel(value); }
    // Lo siguiente que se oiga es una corrección tras interrumpir una respuesta.
    private boolean receivingCorrection;
    /**
     * The next result counts as a correction even if stopActive returns false; the follow-up is
     * dropped and the UI told only when a reply was actually stopped.
     */
    @Override public void interrupted(VoiceOutput.Playback playback){
        receivingCorrection=true;
        if(VoiceOutput.stopActive(playback)){
            followUpRequested=OfflineSpeech.FollowUp.NONE;
            // Avisa a la interfaz de la interrupción.
            if(observer!=null)observer.voiceInterrupted();
        }
    }
    @Override public void heard(String value, boolean wakeWord){
        // The correction flag applies to exactly one result.
        boolean correction=receivingCorrection; receivingCorrection=false;
        dispatchingWake=wakeWord;
        try {
            // Una corrección vacía no se despacha como comando.
            if(!correction||(value!=null&&!value.isEmpty()))dispatch(value);
        } finally {
            // Reset in finally so a failing dispatch cannot leave fromWakeCommand returning true.
            dispatchingWake=false;
        }
        // Listening restarts after every result, including ignored ones.
        resumeListening();
    }
    private void dispatch(String value){
        if(value==null)return;
        // With an observer attached every non-null value, even an empty one, goes to the UI and
        // nothing is handled here.
        if(observer!=null)observer.voiceCommand(value);
        else if(!value.isEmpty()){
        Commands.Action action=Commands.parse(value); String confirmation=MusicControls.dispatch(this,action.kind);
        // Sin combustible indicado, la consulta de combustible pasa a la guía.
        if(DriveService.handle(this,action.kind==Commands.Kind.FUEL&&action.fuel==null?Commands.Kind.GUIDE_FUEL:action.kind))return;
        if(confirmation!=null)update(confirmation);
        else if(action.kind==Commands.Kind.FUEL&&!preferences.getBoolean("muted",false)){
            // The saved fuel, or GASOLINE, is used when the command names none; a range of 412.6
            // km is spoken as 413.
            DemoData.Fuel fuel=action.fuel==null?DemoData.Fuel.fromSaved(preferences.getString("active_fuel","GASOLINE")):action.fuel; TripFuel trip=TripFuel.read(getSharedPreferences("jarvis-fuel",MODE_PRIVATE),fuel);
            if(voice==null)voice=new VoiceOutput(this); voice.configure(preferences);
            // Both the completion and failure callbacks restart listening.
            voice.speak(fuel.label+(trip.demo?" de demostración. ":" ingresado manualmente. ")+Math.round(trip.rangeKm())+" kilómetros de autonomía estimada.",trip.demo?fuel.key:null,false,this::resumeListening,this::resumeListening);
        } else if(action.kind!=Commands.Kind.UNKNOWN){ defer(value); update("Comando listo · Abre Argos"); }
        }
    }
    static void defer(String value){ deferred=value; deferredAt=SystemClock.elapsedRealtime(); }
    @Override public void error(String message){ preferences.edit().putBoolean(ENABLED,false).apply(); if(observer!=null)observer.voiceStatus(message); stopSelf(); }
    /**
     * An unchanged status skips both the notification and the observer.
     */
    private void update(String value){ if(state.equals(value))return; state=value; getSystemService(NotificationManager.class).notify(NOTICE,notification(value)); if(observer!=null)observer.voiceStatus(value); }
    private Notification notification(String value){
        // Request codes 0 and 1 keep the open and stop intents separate.
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,WakeService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,CHANNEL):new Notification.Builder(this);
        // setOnlyAlertOnce stops each status update from alerting again.
        return builder.setSmallIcon(R.drawable.ic_argos).setContentTitle("Argos · Micrófono").setContentText(value).setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC).addAction(new Notification.Action.Builder(null,"Detener escucha",stop).build()).build();
    }
    /**
     * Binding is not supported; control goes through the static methods.
     */
    @Override public IBinder onBind(Intent intent){ return null; }
    /**
     * running is cleared only if it still points here, and the observer receives an empty status.
     */
    @Override public void onDestroy(){ started=false; releaseMicrophone(); speech.close(); if(voice!=null)voice.close(); if(running==this){ running=null; if(observer!=null)observer.voiceStatus(""); } super.onDestroy(); }
}
