// Stand-in for the androidx data binding runtime's DataBindingUtil: inflates a layout into its binding class.
package androidx.databinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class DataBindingUtil {
    private DataBindingUtil() {}

    // The binding class is <package>.databinding.<LayoutNameInUpperCamelCase>Binding, built with (View root).
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        Context context = inflater.getContext();
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) root = parent.getChildAt(parent.getChildCount() - 1);
        StringBuilder name = new StringBuilder(context.getPackageName()).append(".databinding.");
        for (String part : context.getResources().getResourceEntryName(layoutId).split("_")) {
            if (!part.isEmpty()) name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            // Finds the binding class by reflection on a name built from the layout's resource
            // name, where the library's DataBindingUtil asks its generated DataBinderMapper.
            return (T) Class.forName(name.append("Binding").toString(), true, context.getClassLoader())
                    .getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding class for layout " + layoutId, e);
        }
    }
}
