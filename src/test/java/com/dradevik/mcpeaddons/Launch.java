/*
 * Runs under Robolectric with native graphics on a 411 by 891 dp screen, so views are laid out and
 * drawn at phone size. TestSupport.openById must return first: it starts the shared backend and
 * runs the main looper until the screen holds its addon. Only then are the title, description,
 * tags and download rows read, and the decor view is rendered into a bitmap.
 */
package com.dradevik.mcpeaddons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mcpe.addons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on its host (Robolectric): starts the backend replacement, opens the detail
 * screen for -Daddon=ID as a launcher intent would, prints what it shows and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        // Without -Daddon the torch-pack addon is shown. openById returns once the intent holds
        // EXTRA_INFO or the screen is finishing.
        AddonDetailActivity activity = TestSupport.openById(System.getProperty("addon", "torch-pack"));
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.txt_title)).getText());
        System.out.println("Description: " + activity.descriptionView.getText());
        ViewGroup tags = activity.findViewById(R.id.layout_types);
        for (int i = 0; i < tags.getChildCount(); i++) {
            System.out.println("Tag: " + ((TextView) tags.getChildAt(i).findViewById(R.id.txt_type)).getText());
        }
        ViewGroup rows = activity.contentDownloadLayout;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The download container also holds children without this text view, and those are
            // skipped.
            if (row.findViewById(R.id.txt_ref_type) != null) {
                System.out.println("Download row: " + ((TextView) row.findViewById(R.id.txt_ref_type)).getText()
                        + " " + ((TextView) row.findViewById(R.id.txt_ref_title)).getText());
            }
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
