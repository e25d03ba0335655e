public class EventLogger {
    private static boolean enabled = true;
    private static AnalyticsSink tracker = new AnalyticsSink();

    public static void setEnabled(boolean on)
    {
        enabled = on;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void logSelect()
    {
        if(enabled){
            tracker.logEvent("select", 1);
        }
    }

    public static void logStart()
    {
        if(enabled){
            tracker.logEvent("start", -1);
        }
    }

    public static void flush()
    {
        if(enabled){
            tracker.flush();
        }
    }

    public static void logSplash(){
        if(enabled){
            tracker.logEvent("splash",1);
        }
    }

}
