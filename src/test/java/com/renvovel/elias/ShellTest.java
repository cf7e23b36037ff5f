package com.renvovel.elias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void signedOutShellAsksToSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EliasApp);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("chat.elias.app");
        Shell shell = Robolectric.buildActivity(Shell.class, launch).setup().get();
        List<String> texts = new ArrayList<>();
        Button signIn = null;
        for (View view : views(shell.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof Button && "Sign in".contentEquals(((Button) view).getText())) {
                signIn = (Button) view;
            }
        }
        assertTrue(texts.toString(), texts.contains("Sign in with your Elias account"));
        assertTrue(signIn != null && signIn.hasOnClickListeners());
        assertEquals(null, shell.webView);
    }
}
