/*
 * Test builders for node trees and for the intents that Play services location sends for geofence
 * transitions and errors.
 */
package it.near.sdk.geopolis.radar;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import it.near.sdk.geopolis.Node;

import java.util.ArrayList;

/**
 * Trees of nodes, and intents as Play services location hands them to a geofence PendingIntent.
 */
public class Fixtures {

    /**
     * The parent must come from node too: its children list is appended to, so a parent with null
     * children throws.
     */
    public static Node node(String id, Node parent) {
        Node node = new Node();
        node.identifier = id;
        node.parent = parent;
        node.children = new ArrayList<>();
        if(parent != null) {
            parent.children.add(node);
        }
        return node;
    }

    /**
     * Each id becomes a Geofence that is written to a Parcel and marshalled to bytes, listed under
     * the extra the receiver parses, with the transition as an int extra. All geofences share the
     * same region and differ only in their request ids.
     */
    public static Intent geofenceTransition(int transition, String... ids) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : ids) {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(45.46, 9.19, 100)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            // Recycled once marshall has returned its bytes.
            parcel.recycle();
        }
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    /**
     * An intent with only an error code, which the receiver turns into a geofence error broadcast.
     */
    public static Intent geofenceError(int code) {
        return new Intent().putExtra("gms_error_code", code);
    }
}
