package fi.dormeza.rcshub;

public final class Manifest {
    public final static class permission {
        /**
         * This is the application package name plus ".permission.C2D_MESSAGE".
         */
        public final static String C2D_MESSAGE = "fi.dormeza.rcshub.permission.C2D_MESSAGE";
    }
}
