package androidx.credentials;

public final class R {

    private R() {
        // Prevent instantiation.
    }

    public static final class drawable {

        private drawable() {
            // Prevent instantiation.
        }

        public static int ic_other_sign_in = 2131230844;
        public static int ic_passkey = 2131230845;
        public static int ic_password = 2131230846;
    }

    public static final class id {

        private id() {
            // Prevent instantiation.
        }

        public static int androidx_credential_pendingCredentialRequest = 2131296321;
    }

    public static final class string {

        private string() {
            // Prevent instantiation.
        }

        public static int android_credentials_TYPE_PASSWORD_CREDENTIAL = 2131689499;

        public static int androidx_credentials_TYPE_PUBLIC_KEY_CREDENTIAL = 2131689500;
    }
}
