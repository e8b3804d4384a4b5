/*
 * Holds a fixed demo map of coordinate points joined by undirected roads, two fuel types, named
 * places and fuel stations, and answers lookups on it. route searches for the shortest path from
 * node 0 to a place's node and wraps the node path and kilometres in a Route. stations keeps the
 * stations selling a fuel and orders them by route length or by price. findPlace maps normalized
 * text to one of the fixed places or stations.
 */
package pe.brimelix.demo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class DemoData {
    /**
     * Map coordinates indexed by node number; Place.node and both ends of each ROADS entry index
     * into this array.
     */
    static final double[][] POINTS = {
            {47,62},{48,39},{47,20},{22,18},{22,40},{21,62},{21,83},{46,83},{69,82},{74,63},{74,41},{73,21},{91,24},{93,46},{91,70},{5,39},{5,64},{10,83},{78,91},{7,19},{93,89},{50,5},{74,7},{23,6},{47,96}
    };
    /**
     * Each pair joins two node indices in both directions, since route checks either end against
     * the current node.
     */
    static final int[][] ROADS = {
            {0,1},{1,2},{2,3},{2,11},{1,4},{1,10},{0,5},{0,9},{5,4},{4,3},{5,6},{6,7},{7,0},{7,8},{8,9},{9,10},{10,11},{11,12},{12,13},{10,13},{13,14},{9,14},{4,15},{15,16},{16,5},{16,17},{17,6},{14,20},{20,18},{18,8},{3,19},{19,15},{2,21},{21,22},{22,11},{3,23},{23,21},{7,24},{24,18}
    };

    enum Fuel {
        GASOLINE("Gasolina", "L", "gal", 16, 42, 12, "gasolina"),
        LPG("GLP", "L", "gal", 11, 32, 10, "glp");
        final String label; final String volumeUnit; final String priceUnit;
        final int available; final int capacity; final int efficiency; final String key;
        Fuel(String label,String volumeUnit,String priceUnit,int available,int capacity,int efficiency,String key){this.label=label;this.volumeUnit=volumeUnit;this.priceUnit=priceUnit;this.available=available;this.capacity=capacity;this.efficiency=efficiency;this.key=key;}
        /**
         * Rounds the tank fill to a whole percent; for example, 16 of 42 gives 38.
         */
        int percent(){ return Math.round(available * 100f / capacity); }
        int rangeKm(){ return available * efficiency; }
        /**
         * Any saved value other than the LPG constant name, null included, falls back to GASOLINE.
         */
        static Fuel fromSaved(String saved){ return LPG.name().equals(saved) ? LPG : GASOLINE; }
    }

    static class Place { final int node; final String name; final String description; Place(int n,String name,String d){node=n;this.name=name;description=d;} }
    static final Place HOME = new Place(6, "Casa", "Favorito de demostración");
    static final Place WORK = new Place(12, "Trabajo", "Favorito de demostración");
    static final Place PLAZA = new Place(2, "Plaza Central", "Destino de demostración");

    static final class Route {
        final Place destination; final List<Integer> nodes; final double km; final int minutes;
        // Travel time assumes an average speed of 32 km/h, at least one minute.
        Route(Place destination, List<Integer> nodes, double km){ this.destination=destination; this.nodes=Collections.unmodifiableList(nodes); this.km=km; this.minutes=Math.max(1,(int)Math.round(km*60/32.0)); }
    }

    static final class Station extends Place {
        private final double[] prices;
        Station(int node,String name,String description,double gasoline,double lpg){ super(node,name,description); prices=new double[]{gasoline,lpg}; }
        /**
         * The array order follows the enum order, so ordinal 0 reads the gasoline price and
         * ordinal 1 the LPG price.
         */
        double price(Fuel fuel){ return prices[fuel.ordinal()]; }
    }

    private static final List<Station> STATIONS = Arrays.asList(
            new Station(9,"Estación Alameda","Av. Alameda",15.49,6.15),
            new Station(3,"Estación Parque Norte","Jr. Los Fresnos",14.79,5.79),
            new Station(13,"Estación Mirador","Av. del Mirador",15.19,5.99),
            new Station(17,"Estación Los Olivos","Paseo de los Olivos",14.99,6.39),
            new Station(18,"Estación Costa Sur","Vía del Sur",15.69,0));

    List<Station> stations(Fuel fuel,boolean byPrice){
        List<Station> result = new ArrayList<>();
        // A price of zero marks a fuel the station does not sell, so that station is left out.
        for(Station station : STATIONS) if(station.price(fuel)>0) result.add(station);
        // Each comparison reruns route, so sorting repeats the path search for each station
        // compared.
        Comparator<Station> distance = Comparator.comparingDouble(station -> route(station).km);
        if(byPrice) result.sort(Comparator.comparingDouble((Station station)->station.price(fuel)).thenComparing(distance));
        else result.sort(distance);
        return result;
    }

    Place findPlace(String text){
        String query = Commands.normalize(text);
        if(query.matches("(mi |la )?casa")) return HOME; if(query.matches("(mi |el )?trabajo")) return WORK; if(query.matches("(la )?plaza( central)?")) return PLAZA;
        // A station name matches in full or without its leading estacion word.
        for(Station station : STATIONS){String name=Commands.normalize(station.name); if(query.equals(name)||query.equals(name.replace("estacion ",""))) return station;}
        return null;
    }

    // Dijkstra shortest path from node 0; map units are scaled to kilometres.
    Route route(Place place){
        int n=POINTS.length; double[] dist=new double[n]; int[] prev=new int[n]; boolean[] done=new boolean[n];
        Arrays.fill(dist,Double.POSITIVE_INFINITY); Arrays.fill(prev,-1); dist[0]=0;
        // The loop stops once the target is picked, because its distance is then final; node 0 as
        // the target yields a one-node path of 0 km.
        for(int round=0; round<n; round++){int u=-1; for(int i=0;i<n;i++) if(!done[i] && (u<0||dist[i]<dist[u])) u=i; if(u==place.node) break; done[u]=true;
            // The edge cost is the straight-line map distance times .052; from node 0 to node 1
            // that is about 23.02 times .052, roughly 1.2 km.
            for(int[] road:ROADS){int v=road[0]==u?road[1]:road[1]==u?road[0]:-1; if(v<0) continue; double cost=dist[u]+Math.hypot(POINTS[u][0]-POINTS[v][0],POINTS[u][1]-POINTS[v][1])*.052; if(cost<dist[v]){dist[v]=cost;prev[v]=u;}}}
        // Walks the prev links back from the target to the start, whose prev stays -1, then
        // reverses the list so it runs from node 0.
        List<Integer> path=new ArrayList<>(); for(int node=place.node; node>=0; node=prev[node]) path.add(node); Collections.reverse(path);
        return new Route(place,path,dist[place.node]);
    }
}
