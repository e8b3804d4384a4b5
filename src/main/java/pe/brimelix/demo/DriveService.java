/*
 * Runs turn-by-turn guidance for one trip at a time as a foreground location service. Callers hand
 * a trip to begin(), which parks it in the static pending slot and starts the service;
 * onStartCommand promotes the service to the foreground and moves that trip into startTrip.
 * Location fixes go through onLocationChanged into DriveProgress, whose snapshot decides arrival,
 * automatic rerouting and spoken announcements. Each change ends in publish, which builds an
 * immutable State for the single static observer and refreshes the notification. Reroutes are
 * computed on a background executor, and the main thread applies a result only if the generation
 * counter, the finished flag and the trip still match the request.
 */
package pe.brimelix.demo;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class DriveService extends Service implements LocationListener {
  private static final String CHANNEL = "argos-navigation";
  private static final String END = "pe.brimelix.demo.END_NAVIGATION";
  /**
   * Used both as the foreground notification id and as the PendingIntent request code; the stop
   * action uses this value plus one, so the two intents stay distinct.
   */
  private static final int NOTIFICATION = 19;
  /**
   * Minimum gap between automatic reroutes. lastReroute starts at minus this value, so at elapsed
   * time 1000 ms the check 1000 - (-25000) = 26000 ≥ 25000 lets the first automatic reroute
   * through.
   */
  private static final long REROUTE_DELAY = 25_000;

  /**
   * Only one observer is held at a time; observe replaces it.
   */
  interface Observer { void driveChanged(State state); }
  /**
   * Built only by publish and then never changed, so observers can keep a reference safely across
   * updates.
   */
  static final class State {
    final MapServices.Route route; final MapServices.Place destination, stop; final MapZones.Zone zone;
    final DriveProgress.Snapshot progress; final DriveProgress.Fix fix; final String guidance, reply;
    final boolean muted, finished, recalculating, gpsFresh;
    // Once the stop has been passed it is no longer exposed to observers.
    State(Trip t, DriveProgress.Snapshot p, DriveProgress.Fix f, String g, String r, boolean m,
          boolean e, boolean rc, boolean fresh, boolean passed) { route=t.route;
      destination=t.destination; stop = passed ? null : t.stop; zone=t.zone; progress=p; fix=f;
      guidance=g; reply=r; muted=m; finished=e; recalculating=rc; gpsFresh=fresh; }
  }
  /**
   * route is the only mutable field, because a successful reroute swaps it in place while the
   * destination, stop, zone and fuel stay fixed.
   */
  private static final class Trip {
    MapServices.Route route; final MapServices.Place destination, stop;
    final MapZones.Zone zone; final TripFuel fuel;
    Trip(MapServices.Route r, MapServices.Place d, MapServices.Place s,
         MapZones.Zone z, TripFuel f) {
      route=r; destination=d; stop=s; zone=z; fuel=f;
    }
  }

  /**
   * pending hands a trip from begin to onStartCommand; running is set in onCreate and cleared in
   * onDestroy, and the static commands use it to reach the live service.
   */
  private static Trip pending; private static DriveService running;
  /**
   * lastState is kept so an observer that attaches later still receives the latest state.
   */
  private static Observer observer; private static State lastState;
  /**
   * A single thread means reroute computations run one at a time, away from the main thread.
   */
  private final ExecutorService planning = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final MapServices maps = new MapServices();
  private SharedPreferences settings; private VoiceOutput voice; private LocationManager locations;
  private OfflineRoutes local; private Trip trip; private DriveProgress progress;
  private DriveProgress.Snapshot snapshot; private DriveProgress.Fix lastFix;
  /**
   * generation is bumped by every reroute request and by clearWork; results posted back compare it
   * with their captured value to discard stale work.
   */
  private Future<?> pendingReroute; private int generation; private long lastReroute = -REROUTE_DELAY;
  private String reply = "", routeProblem = "";
  /**
   * stalePublished records the GPS staleness shown last, so the watchdog republishes only when it
   * flips; guidanceHeard records whether the first instruction has been spoken since the trip
   * start or the last reroute.
   */
  private boolean locationRequested, gpsRequested, recalculating, finished, visitedStop,
      guidanceHeard, guidanceMute, stalePublished;
  /**
   * Each new DriveProgress counts traveled distance from zero, so meters covered on routes
   * replaced by reroutes are summed here for the fuel estimate.
   */
  private double traveledBeforeReroute;
  /**
   * Elapsed time of the last notification refresh, used to limit refreshes to one per 4 seconds.
   */
  private long lastNotification;
  // Periodically retries location updates, also once GPS is switched on while only the network
  // provider is registered, and republishes when GPS freshness changes.
  private final Runnable watchdog = new Runnable() {
    @Override public void run() {
      if (finished || trip == null) return;
      // && binds tighter than ||, so this retries when nothing is registered, or when GPS is not
      // registered but has been switched on.
      if (!locationRequested || !gpsRequested
          && locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) startLocation();
      boolean stale = !freshGps();
      if (stale != stalePublished) { stalePublished = stale; publish(); }
      // Reschedules itself every 2.5 s; clearWork removes every pending main-thread callback,
      // which stops the loop.
      main.postDelayed(this, 2_500);
    }
  };

  /**
   * Returns false when the route or the destination point is missing, or when Android refuses to
   * start the service; in that case pending is cleared so active() does not report a phantom trip.
   */
  static boolean begin(Activity activity, MapServices.Route route, MapServices.Place destination,
      MapServices.Place stop, MapZones.Zone zone, TripFuel fuel, boolean openMap) {
    if (route == null || destination == null || destination.point == null) return false;
    pending = new Trip(route, destination, stop, zone, fuel);
    Intent service = new Intent(activity, DriveService.class);
    try {
      // From Android O on, a service started this way must call startForeground soon afterwards,
      // which onStartCommand does first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startForegroundService(service);
      else activity.startService(service);
    } catch (IllegalStateException | SecurityException e) {
      pending = null; return false;
    }
    if (openMap) show(activity);
    return true;
  }

  static void show(Activity activity) {
    if (activity instanceof MainActivity) ((MainActivity) activity).openGuidance();
    else activity.startActivity(MainActivity.mapIntent(activity, true));
  }

  /**
   * Unlike ready(), active() also counts a trip that has been queued but not yet taken by the
   * service.
   */
  static boolean active() { return pending != null || running != null && running.trip != null
      && !running.finished; }
  static boolean ready() { return running != null && running.trip != null && !running.finished; }

  /**
   * The last state is replayed only while no new trip is queued, so a new observer is not shown
   * the previous trip's state.
   */
  static void observe(Observer value) {
    observer = value;
    if (lastState != null && pending == null) observer.driveChanged(lastState);
  }
  /**
   * Clears the observer only when it is the one passed in, so an older screen detaching late
   * cannot drop a newer observer.
   */
  static void detach(Observer value) { if (observer == value) observer = null; }

  static boolean isTravelCommand(Commands.Kind kind) {
    switch (kind) {
      case GUIDE_START: case GUIDE_RESUME: case GUIDE_STOP: case GUIDE_PROGRESS:
      case GUIDE_NEXT: case GUIDE_REROUTE: case GUIDE_SILENCE: case GUIDE_SOUND:
      case GUIDE_FUEL: return true;
      default: return false;
    }
  }

  /**
   * Returns false when no trip is running or the command is not a travel command, leaving the
   * caller to handle it.
   */
  static boolean handle(Context context, Commands.Kind kind) {
    if (!ready() || !isTravelCommand(kind)) return false;
    DriveService service = running;
    switch (kind) {
      case GUIDE_START: case GUIDE_RESUME:
        // From an activity the map is opened; from any other context the answer is spoken instead.
        if (context instanceof Activity) show((Activity) context);
        else service.reply("Tu guía sigue activa. Toca la notificación para ver el mapa.");
        break;
      case GUIDE_STOP: service.end(false); break;
      case GUIDE_PROGRESS: service.answerTravel(service.tripProgress()); break;
      case GUIDE_NEXT: service.answerTravel(service.nextInstruction()); break;
      case GUIDE_REROUTE: service.reroute(true); break;
      case GUIDE_SILENCE: service.setMuted(true); break;
      case GUIDE_SOUND: service.setMuted(false); break;
      case GUIDE_FUEL: service.answerTravel(service.fuelEstimate()); break;
      default: return false;
    }
    return true;
  }

  @Override public void onCreate() {
    super.onCreate(); running = this;
    settings = getSharedPreferences("jarvis-settings", MODE_PRIVATE);
    voice = new VoiceOutput(this); local = new OfflineRoutes(this);
    locations = getSystemService(LocationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL, "Guía de Argos",
          NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  /**
   * The END action comes from the notification's stop button.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && END.equals(intent.getAction())) {
      if (trip != null) end(false); else stopSelf();
      return START_NOT_STICKY;
    }
    try {
      Notification building = notification("Preparando la guía…");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, building,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(NOTIFICATION, building);
      // pending is consumed and cleared, so a later start without begin does not restart the same
      // trip; with no trip at all the service stops.
      Trip next = pending; pending = null;
      if (next != null) startTrip(next);
      else if (trip == null) stopSelf();
    } catch (IllegalStateException | SecurityException e) {
      pending = null;
      if (trip != null) {
        routeProblem = "Android requiere permiso y ubicación activa para iniciar la guía.";
        end(false);
      } else {
        if (observer != null) observer.driveChanged(null);
        stopSelf();
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * clearWork runs first, so a new trip replaces any current one and cancels its reroute,
   * callbacks, location updates and speech; stalePublished starts true because no fix exists yet.
   */
  private void startTrip(Trip next) {
    clearWork(); trip = next;
    progress = new DriveProgress(next.route, next.stop == null ? null : next.stop.point);
    snapshot = progress.snapshot(""); lastFix = null; finished = false; visitedStop = false;
    guidanceHeard = false; stalePublished = true;
    guidanceMute = settings.getBoolean("guide_muted", false); lastReroute = -REROUTE_DELAY;
    traveledBeforeReroute = 0; reply = ""; routeProblem = "";
    publish(); startLocation(); main.postDelayed(watchdog, 2_500);
  }

  /**
   * Tries GPS and then the network provider, skipping GPS without fine-location permission. Each
   * enabled provider is registered for 1 s updates with no distance threshold on the main looper,
   * and its last known fix is fed in at once, passing the same age filters. A failing provider is
   * logged and skipped.
   */
  private void startLocation() {
    if (locations == null) { routeProblem = "El equipo no ofrece ubicación."; publish(); return; }
    String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    for (String provider : providers) {
      try {
        if (!locations.isProviderEnabled(provider)) continue;
        if (provider.equals(LocationManager.GPS_PROVIDER)
            && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) continue;
        locations.requestLocationUpdates(provider, 1_000, 0f, this, Looper.getMainLooper());
        locationRequested = true;
        gpsRequested |= provider.equals(LocationManager.GPS_PROVIDER);
        Location known = locations.getLastKnownLocation(provider);
        if (known != null) onLocationChanged(known);
      } catch (SecurityException | IllegalArgumentException e) {
        Log.w("ArgosDrive", "GPS provider unavailable: " + provider);
      }
    }
    if (!locationRequested) {
      routeProblem = "Activa la ubicación precisa para seguir la ruta.";
      publish();
    }
  }

  /**
   * Fix time is converted to elapsed-realtime milliseconds so it can be compared with SystemClock
   * and lastFix.
   */
  @Override public void onLocationChanged(Location raw) {
    if (finished || trip == null) return;
    long time = raw.getElapsedRealtimeNanos() / 1_000_000;
    // Fixes older than 12 s, or not newer than the previous fix, are ignored.
    if (SystemClock.elapsedRealtime() - time > 12_000 || lastFix != null && time <= lastFix.time)
      return;
    // Missing accuracy becomes infinity, so such a fix is never fresh. Worked numbers for the jump
    // filter below: after a 10 m fix the limit is max(24, 21) = 24 m, so a 30 m fix within 6 s is
    // dropped; after a 20 m fix it is 42 m.
    double accuracy = raw.hasAccuracy() ? raw.getAccuracy() : Double.POSITIVE_INFINITY;
    // Drop a sudden, much less accurate fix shortly after a good one.
    if (lastFix != null && time - lastFix.time < 6_000
        && accuracy > Math.max(24, lastFix.accuracy * 2.1)) return;
    double speed = raw.hasSpeed() ? raw.getSpeed() : 0;
    // NaN marks a missing bearing; a missing speed becomes 0, and hasSpeed is passed along so the
    // two cases can be told apart.
    double bearing = raw.hasBearing() ? raw.getBearing() : Double.NaN;
    lastFix = new DriveProgress.Fix(new FuelDirectory.Point(raw.getLatitude(),
        raw.getLongitude()), accuracy, speed, bearing, time, raw.hasSpeed());
    stalePublished = !freshGps();
    // visitedStop is sticky, so once the stop is passed it stays passed for the rest of the trip.
    snapshot = progress.update(lastFix); visitedStop |= snapshot.passedStop;
    // Returns straight away because end publishes the final state itself.
    if (snapshot.arrived) { end(true); return; }
    // Guidance is spoken only once the position is matched to the route, fresh and not
    // recalculating; if no announcement is due, the next instruction is spoken once so the driver
    // hears something at the start.
    if (snapshot.confirmedOffRoute && !recalculating) reroute(false);
    else if (!snapshot.searchingRoute && freshGps() && !recalculating) {
      routeProblem = "";
      if (!snapshot.announcement.isEmpty()) {
        guidanceHeard = true;
        say(snapshot.announcement, true, null);
      } else if (!guidanceHeard && snapshot.hasPosition) {
        guidanceHeard = true; say(nextInstruction(), true, null);
      }
    }
    publish();
  }
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  /**
   * Registered updates are kept; the republish only refreshes the freshness shown.
   */
  @Override public void onProviderDisabled(String provider) { publish(); }
  @Override public void onProviderEnabled(String provider) {
    if ((!locationRequested || !gpsRequested) && !finished) startLocation();
  }

  /**
   * Fresh means accuracy of 65 m or better and younger than 12 s; a 70 m fix, or one 13 s old,
   * counts as stale.
   */
  private boolean freshGps() { return lastFix != null && lastFix.accuracy <= 65
      && SystemClock.elapsedRealtime() - lastFix.time < 12_000; }

  /**
   * Manual requests skip the 25 s throttle but still reset it. The trip, start point, remaining
   * stop and traveled meters are captured on the main thread before the background task runs.
   */
  private void reroute(boolean manual) {
    if (recalculating || finished || trip == null) return;
    if (!freshGps()) {
      if (manual) reply("Estoy esperando una ubicación precisa para recalcular.");
      return;
    }
    long now = SystemClock.elapsedRealtime();
    if (!manual && now - lastReroute < REROUTE_DELAY) return;
    lastReroute = now;
    Trip current = trip; int requestId = ++generation;
    FuelDirectory.Point from = lastFix.point;
    // A stop already passed is left out, so the new route goes straight to the destination.
    FuelDirectory.Point stillToVisit = visitedStop || trip.stop == null ? null : trip.stop.point;
    double cumulative = snapshot.traveledMeters; recalculating = true; routeProblem = "";
    if (manual) reply("Recalculando desde tu posición."); else say("Te saliste de la ruta. Estoy recalculando.", true, null);
    publish();
    pendingReroute = planning.submit(() -> {
      try {
        boolean online = RoutePlanner.connected(DriveService.this);
        // True only when the offline package covers the start, the destination and any stop still
        // to visit.
        boolean completePackageRoute = local.has(from) && local.has(current.destination.point)
            && (stillToVisit == null || local.has(stillToVisit));
        MapServices.Route newRoute;
        try {
          // Offline routing is used when there is no connection, or when the current route was
          // offline and the package covers every point.
          newRoute = RoutePlanner.drive(maps, local, !online || current.route.offline
              && completePackageRoute, from, stillToVisit, current.destination.point);
        } catch (IOException networkProblem) {
          // Only a failed offline attempt made while online is retried online; every other network
          // failure is rethrown to the handler below.
          if (!online || !current.route.offline || !completePackageRoute) throw networkProblem;
          newRoute = RoutePlanner.drive(maps, local, false, from, stillToVisit, current.destination.point);
        }
        DriveProgress updated = new DriveProgress(newRoute, stillToVisit);
        MapServices.Route result = newRoute;
        main.post(() -> {
          // Discarded if the trip ended, changed, or a newer request was made in the meantime.
          if (requestId != generation || finished || trip != current) return;
          recalculating = false; current.route = result;
          traveledBeforeReroute += cumulative; progress = updated;
          snapshot = updated.snapshot(""); guidanceHeard = false;
          reply = "Ruta actualizada."; publish();
        });
      } catch (Exception e) {
        // Any failure is reported on the main thread under the same staleness check; automatic
        // failures are only shown, manual ones are also spoken.
        main.post(() -> {
          if (requestId != generation || finished || trip != current) return;
          recalculating = false;
          routeProblem = "No pude recalcular. Revisa la cobertura de las carreteras descargadas.";
          if (manual) reply(routeProblem); else publish();
        });
      }
    });
  }

  private String tripProgress() {
    // Without a matched position the full route length is reported instead, converted from km to
    // meters.
    if (!freshGps() || !snapshot.hasPosition) return "Aún estoy ubicándote. La ruta completa mide "
        + Maneuver.spokenDistance(trip.route.km * 1_000) + ".";
    if (snapshot.searchingRoute || recalculating) return "Estoy ubicándote sobre la nueva ruta.";
    return "Faltan " + Maneuver.spokenDistance(snapshot.remainingMeters)
        + ". Aproximadamente " + duration(snapshot.remainingSeconds)
        + ". Llegada estimada " + arrival(this, snapshot.remainingSeconds) + ".";
  }

  private String nextInstruction() {
    if (!freshGps() || !snapshot.hasPosition) return "Aún espero una ubicación precisa.";
    if (snapshot.searchingRoute || recalculating) return "La ruta se está ajustando a tu posición.";
    if (snapshot.next == null) return "Sigue el trazado del mapa.";
    return snapshot.next.in(snapshot.toNext) + ".";
  }

  private String fuelEstimate() {
    // Worked example: planningKm 300, 120 000 m before a reroute and 30 000 m since then gives 300
    // - 150 = 150 km; the result is clamped at zero.
    if (!freshGps() || !snapshot.hasPosition || snapshot.searchingRoute)
      return "Necesito ubicarte sobre la ruta para estimar el combustible restante.";
    double obtainableKm = Math.max(0, trip.fuel.planningKm()
        - (traveledBeforeReroute + snapshot.traveledMeters) / 1_000);
    String prefix = (trip.fuel.demo ? "Con el combustible de demostración, "
        : "Con los valores que ingresaste, ")
        + "el alcance restante estimado con reserva es de "
        + (obtainableKm < 0.01 ? "cero kilómetros" : Maneuver.spokenDistance(obtainableKm * 1_000))
        + ". ";
    if (visitedStop) return "Ya pasaste la parada. Actualiza el combustible al preparar tu próxima ruta.";
    // Compares the remaining range in meters with the meters still left on the route.
    if (obtainableKm * 1_000 >= snapshot.remainingMeters) return prefix + "Ese alcance cubre lo que falta del viaje.";
    if (trip.stop != null) return prefix + "Sigue el recorrido hasta la parada seleccionada.";
    return prefix + "Queda corto para llegar. Puedes buscar una parada en el plan de viaje.";
  }

  private void setMuted(boolean value) {
    // The choice is saved under guide_muted and reloaded by startTrip. Muting cuts the current
    // speech; unmuting confirms aloud through reply, which speaks as non-guidance and is therefore
    // not silenced by the guide mute.
    guidanceMute = value; settings.edit().putBoolean("guide_muted", value).apply();
    if (value) { voice.stop(); reply = "Indicaciones silenciadas."; publish(); }
    else reply("Indicaciones de voz activadas.");
  }

  private void reply(String text) { reply = text; publish(); say(text, false, null); }
  private void answerTravel(String text) {
    reply = text; publish();
    // When the question came from a wake command, the finish callback lets a follow-up command be
    // taken.
    say(text, false, WakeService.fromWakeCommand() ? WakeService::allowTravelFollowUp : null);
  }
  private void say(String text, boolean guidance, Runnable whenDone) {
    // Guidance is silenced by the guide mute, all speech by the global muted setting; whenDone
    // still runs so callers such as end's close step are not left waiting.
    if (guidance && guidanceMute || settings.getBoolean("muted", false)) {
      if (whenDone != null) whenDone.run();
      return;
    }
    voice.configure(settings);
    voice.speak(text, null, guidance, () -> { if (whenDone != null) whenDone.run(); }, () -> {});
  }

  /**
   * Checks run in priority order: finished, recalculating, a route problem, stale GPS, route
   * matching, then the next maneuver.
   */
  private String banner() {
    if (finished) return snapshot.arrived ? "Llegaste al destino" : "Guía finalizada";
    if (recalculating) return "Recalculando ruta…";
    if (!routeProblem.isEmpty()) return routeProblem;
    if (!freshGps()) return "Buscando una posición precisa…";
    if (snapshot.searchingRoute) return "Buscando coincidencia con la ruta…";
    if (snapshot.next != null && snapshot.hasPosition) return snapshot.next.in(snapshot.toNext);
    return "Sigue el trazado";
  }

  /**
   * The observer gets every state, but the notification is refreshed at most once per 4 s and not
   * after the trip finishes.
   */
  private void publish() {
    if (trip == null || snapshot == null) return;
    lastState = new State(trip, snapshot, lastFix, banner(), reply, guidanceMute, finished,
        recalculating, freshGps(), visitedStop);
    if (observer != null) observer.driveChanged(lastState);
    long now = SystemClock.elapsedRealtime();
    if (!finished && now - lastNotification > 4_000) {
      lastNotification = now;
      getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(lastState.guidance));
    }
  }

  /**
   * Idempotent through finished. On arrival the service stops when the speech ends or after 12 s,
   * whichever comes first; the generation check keeps a trip started in the meantime from being
   * stopped.
   */
  private void end(boolean arrived) {
    if (finished) return;
    finished = true; clearWork(); reply = arrived ? "Llegaste al destino." : "Terminaste la guía.";
    publish();
    if (arrived) {
      int current = generation;
      Runnable close = () -> { if (generation == current && finished) stopSelf(); };
      main.postDelayed(close, 12_000);
      say(reply, true, close);
    } else stopSelf();
  }

  /**
   * Bumping generation invalidates posted reroute results; removing all main-handler callbacks
   * also stops the watchdog.
   */
  private void clearWork() {
    generation++;
    if (pendingReroute != null) pendingReroute.cancel(true); pendingReroute = null;
    recalculating = false; main.removeCallbacksAndMessages(null);
    if (locationRequested) locations.removeUpdates(this); locationRequested = gpsRequested = false;
    voice.stop();
  }

  /**
   * Adds the remaining seconds to wall-clock time and formats it with the device's 12- or 24-hour
   * setting.
   */
  static String arrival(Context context, double seconds) {
    return DateFormat.getTimeFormat(context).format(new Date(
        System.currentTimeMillis() + (long) (seconds * 1_000)));
  }
  static String duration(double seconds) {
    // Rounds up and never goes below one minute: 30 s gives "1 minuto", 3661 s gives 62 minutes,
    // read as "1 hora y 2 minutos".
    int minutes = Math.max(1, (int) Math.ceil(seconds / 60));
    if (minutes < 60) return minutes + (minutes == 1 ? " minuto" : " minutos");
    return (minutes / 60) + (minutes / 60 == 1 ? " hora" : " horas")
        + (minutes % 60 == 0 ? "" : " y " + (minutes % 60) + " minutos");
  }

  private Notification notification(String text) {
    // Tapping the notification opens DriveActivity, and the stop action sends END back to this
    // service.
    Intent open = new Intent(this, DriveActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PendingIntent openPending = PendingIntent.getActivity(this, NOTIFICATION, open,
        PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, NOTIFICATION + 1,
        new Intent(this, DriveService.class).setAction(END), PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    return builder.setSmallIcon(R.drawable.ic_argos)
        .setContentTitle(trip == null ? "Argos · Guía" : "Argos · " + trip.destination.name)
        .setContentText(text).setContentIntent(openPending).setOngoing(true)
        .setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_NAVIGATION)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .addAction(new Notification.Action.Builder(null, "Terminar", stop).build()).build();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
  /**
   * running is cleared only when it still points to this instance.
   */
  @Override public void onDestroy() {
    clearWork(); planning.shutdownNow(); voice.close();
    if (running == this) running = null; super.onDestroy();
  }
}
