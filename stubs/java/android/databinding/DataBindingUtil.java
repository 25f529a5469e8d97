// Stand-in for the data binding library's DataBindingUtil: inflates the layout and builds
// <package>.databinding.<LayoutNameInCamelCase>Binding from its root view.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
                                                        ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        StringBuilder name = new StringBuilder();
        for (String part : inflater.getContext().getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        String className = inflater.getContext().getPackageName() + ".databinding." + name + "Binding";
        try {
            // Finds the binding by name and builds it with a constructor that takes only the root
            // View; the library gets it from its generated mapper instead.
            return (T) Class.forName(className).getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding class " + className, e);
        }
    }
}
