/*
 * Checks that binding a CustomCheckboxPreference to the standard preference layout turns off the
 * single-line mode of the title, so a long title can wrap.
 */
package com.caldedex.bugisoffline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void longTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        // This precondition proves that the layout starts single-line, so the final assertion can
        // only pass because of the bind.
        assertTrue(title.isSingleLine());

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Keep downloaded tracks in the offline audio cache after the playlist changes");
        // The holder wraps the same inflated view, so the bind changes the very TextView that was
        // checked above.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
    }
}
