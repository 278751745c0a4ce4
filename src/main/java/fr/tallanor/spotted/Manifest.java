/*
 * Holds this app's custom permission name as a string constant.
 */
package fr.tallanor.spotted;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fr.tallanor.spotted.permission.C2D_MESSAGE";
    }
}
