package quran.tilawatequran.SheikhNaifalfaisal;

import android.content.Context;

/**
 * The titles of the app's top-level screens, by their index in R.array.activity_000_classes.
 */
final class TitleResolver {

    private TitleResolver() {
    }

    /**
     * The index of the context's screen, or -1 when it is not a top-level screen.
     */
    static int getTitleId(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        String name = context.getClass().getSimpleName();
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title of the screen at the index, R.string.ClassName_activity_title, or the app's name.
     */
    static String getTitle(Context context, int titleId) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        int id = titleId >= 0 && titleId < classNames.length
                ? context.getResources().getIdentifier(classNames[titleId] + "_activity_title", "string",
                        context.getPackageName())
                : 0;
        return context.getString(id != 0 ? id : R.string.app_name);
    }
}
