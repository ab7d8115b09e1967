package fi.dormeza.rcshub;

public final class Manifest {
    public final static class permission {
        /**
         * This is the application package name plus ".permission.C2D_MESSAGE".
         */
        public final static String C2D_MESSAGE = "fi.dormeza.rcshub.permission.C2D_MESSAGE";
        /**
         * Held by the receivers of the IP call state broadcast.
         */
        public final static String IP_CALL_STATE = "fi.dormeza.rcshub.permission.IP_CALL_STATE";
    }
}
