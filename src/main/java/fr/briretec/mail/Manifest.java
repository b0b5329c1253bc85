package fr.briretec.mail;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name is built from the package name.
         */
        public static final String C2D_MESSAGE="fr.briretec.mail.permission.C2D_MESSAGE";
    }
}
