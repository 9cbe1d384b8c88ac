// Stand-in for the logging facade, writing to System.err.
package a.a.a.a;

public final class c {
    private static final c a = new c();

    public static c h() {
        return a;
    }

    public void a(String tag, String message) {
        System.err.println(tag + ": " + message);
    }
}
