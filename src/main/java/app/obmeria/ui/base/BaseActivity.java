package app.obmeria.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import app.obmeria.R;

/**
 * Base for the app's activities: a slide-in transition on create and helpers that put fragments
 * into R.id.container.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must follow super.onCreate so the transition applies to this activity's entry.
        overridePendingTransition(R.animator.push_right_in, R.animator.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * It takes appCompat fragment to replace and opens it. You should be handling
     * backstack externally.
     *
     * @param fragment - Fragment to replace in activity's layout
     */
    public void replaceFragment(Fragment fragment) {
        // The canonical class name is the tag, so findFragmentByTag can later find the fragment;
        // it is null for anonymous classes.
        String tag = fragment.getClass().getCanonicalName();
        // Not added to the back stack, so Back leaves the activity instead of restoring the
        // previous fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    /**
     * It takes appCompat fragment to replace and opens it with animations,
     * adding the transaction to the backstack.
     *
     * @param fragment - fragment to replace in activity's layout
     */
    public void replaceWithStackFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Four animations: enter and exit here, then pop-enter and pop-exit for when Back reverses
        // the transaction.
        fragmentTransaction.setCustomAnimations(R.animator.push_right_in, R.animator.push_right_out, R.animator.push_left_in, R.animator.push_left_out);
        fragmentTransaction.replace(R.id.container, fragment);
        // The back stack entry is named after the class, with no fragment tag, so the fragment is
        // found by stack name, not by tag.
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();

    }

    /**
     * Adds on top of the current fragment without removing it, so both stay attached until Back
     * pops this one.
     */
    public void addChildFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.push_right_in, R.animator.push_right_out, R.animator.push_left_in, R.animator.push_left_out);
        fragmentTransaction.add(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();

    }

    /**
     * It takes a fragment object and adds it to activity's layout. It uses backing stack.
     *
     * @param fragment - fragment to add in activity's layout.
     */
    public void addFragment(Fragment fragment) {
        String tag = fragment.getClass().getCanonicalName();
        // Uses the same name for the stack entry and the tag, with no custom animations.
        getSupportFragmentManager().beginTransaction().addToBackStack(tag).add(R.id.container, fragment, tag).commit();
    }

    /**
     * It takes a support fragment object and changes activity's container layout with it, but it uses backstack.
     *
     * @param fragment - fragment to change activity's container layout
     */
    public void changeChildFragmentFragment(Fragment fragment) {

        // Does the same as replaceWithStackFragment; changes here should be kept in step with it.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.push_right_in, R.animator.push_right_out, R.animator.push_left_in, R.animator.push_left_out);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commit();
    }


}
