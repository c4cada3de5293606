package pl.com.norveno.android.libs.security;

public final class R
{
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131231073;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886235;

        private string() {
        }
    }
}
