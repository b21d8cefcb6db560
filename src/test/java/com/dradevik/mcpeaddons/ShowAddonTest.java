/*
 * Opens the detail screen from addon maps fetched from the shared backend and checks what each
 * view shows. It covers the title, images, gallery playback, tags, stars, counts, download rows,
 * new badge, version warning, description links and the one- or two-column layout. Some tests edit
 * the fetched map before opening, so the screen shows values the backend data lacks. The game
 * version comes from a package installed in Robolectric's package manager under
 * McpeUtils.MCPE_PACKAGE.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.*;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mcpe.addons.R;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Function;
import java.util.stream.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ShowAddonTest {

    /**
     * The empty-string prefix turns the shown CharSequence into a String for comparison.
     */
    private static String text(View root, int id) {
        return "" + ((TextView) root.findViewById(id)).getText();
    }

    private static AddonDetailActivity open(String addonId) {
        return TestSupport.open(TestSupport.addon(addonId)).get();
    }

    /**
     * Maps each child of the group to a string and joins the results with comma and space,
     * dropping children mapped to null.
     */
    private static String each(AddonDetailActivity activity, int id, Function<View, String> shown) {
        ViewGroup group = activity.findViewById(id);
        return IntStream.range(0, group.getChildCount()).mapToObj(group::getChildAt).map(shown).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    @Test
    public void showsAnAddonPassedAsExtraInfo() {
        var info = TestSupport.addon("torch-pack");
        var stat = (Map<String, Map>) info.get("stat");
        // Edits the map before opening: an average of 3.5, 1234 downloads, a second copy of the
        // first download and a third gallery image carrying a YouTube id.
        stat.get("rate").put("avg", 3.5);
        stat.get("download").put("count", 1234);
        List downloads = (List) info.get("downloads");
        downloads.add(downloads.get(0));
        ((List) info.get("images")).add(new HashMap(Map.of("url", "/files/preview.png", "youtube", new HashMap(Map.of("id", "abc")))));
        var activity = TestSupport.open(info).get();
        var screen = activity.getWindow().getDecorView();
        assertEquals("Glowing Torches, Maker's page", text(screen, R.id.txt_title) + ", " + text(screen, R.id.txt_ref));
        assertEquals(128 / 72f, ((SimpleDraweeView) activity.findViewById(R.id.img_thumbnail)).getAspectRatio(), 0.01);
        ViewGroup gallery = activity.findViewById(R.id.layout_thumbnails);
        assertEquals(1f, ((SimpleDraweeView) gallery.getChildAt(1)).getAspectRatio(), 0.01);
        // findViewById finds the first play button in the gallery, and playing it shows the inline
        // video view.
        gallery.findViewById(R.id.item_btn_play).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.item_video).getVisibility());
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        gallery.getChildAt(2).findViewById(R.id.item_btn_play).performClick();
        assertEquals("https://www.youtube.com/watch?v=abc", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("Addon, Lighting", each(activity, R.id.layout_types, tag -> text(tag, R.id.txt_type)));
        // Selected and enabled means half, selected but disabled means full, and unselected means
        // empty. An average of 3.5 gives three full stars, one half and one empty.
        assertEquals("full, full, full, half, empty", each(activity, R.id.review_images,
                star -> star.isSelected() ? (star.isEnabled() ? "half" : "full") : "empty"));
        // 1234 downloads show in the compact form 1.2K.
        assertEquals("4, 1.2K", text(screen, R.id.txt_review_count) + ", " + text(screen, R.id.txt_download_count));
        // The duplicated download yields a second identical row. Children that are not ViewGroups
        // map to null and are skipped.
        assertEquals("(Pack) - 328 B, (Pack) - 328 B", each(activity, R.id.layout_content_download,
                row -> row instanceof ViewGroup ? text(row, R.id.txt_ref_title) : null));
        assertFalse(activity.findViewById(R.id.badge_new).isSelected());
        // Of these two addons, only pirate-skin has the new badge selected.
        assertTrue(open("pirate-skin").findViewById(R.id.badge_new).isSelected());
        assertEquals("World", text(open("sky-island").findViewById(R.id.layout_types), R.id.txt_type));
    }

    /**
     * Installs a game package with the given version name, or none for null. It then returns the
     * first label of the version block on a freshly opened torch-pack screen.
     */
    private static TextView versionLabel(String gameVersion) {
        var game = new PackageInfo();
        game.packageName = McpeUtils.MCPE_PACKAGE;
        game.versionName = gameVersion;
        if (gameVersion != null) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        }
        return (TextView) ((ViewGroup) open("torch-pack").findViewById(R.id.layout_checked_versions)).getChildAt(0);
    }

    @Test
    public void versionBlockWarnsAboutAnOlderGame() throws Exception {
        // No package gives the not-installed text, and 1.16.0 meets the requirement. 1.14.0 adds
        // the older-game note, and tapping that label opens an explanatory popup.
        assertEquals("Minecraft is not installed on this device.", "" + versionLabel(null).getText());
        assertEquals("Requires version 1.16.0 or later", "" + versionLabel("1.16.0").getText());
        var label = versionLabel("1.14.0");
        assertEquals("Requires version 1.16.0 or later (yours is older)", "" + label.getText());
        label.performClick();
        var popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("This addon needs version 1.16.0 and was tested on 1.20.10. Please update the game.", text(popup, R.id.textView));
        // The popup's update button starts a market view of the game.
        popup.findViewById(R.id.dialog_popup_update).performClick();
        var activity = (AddonDetailActivity) label.getContext();
        var store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.mojang.minecraftpe", store.getAction() + " " + store.getDataString());
        // Installing a one-byte pack file while the older game is present shows the low-version
        // warning dialog.
        activity.installAddon(Files.write(activity.getCacheDir().toPath().resolve("low.mcpack"), new byte[1]).toString());
        assertEquals(activity.getString(R.string.warnning_installed_version_low), "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Invokes the span at the first character of the first match directly, as a tap would. A text
     * with no span there throws.
     */
    private static Intent clickLink(AddonDetailActivity activity, String target) {
        var text = (Spanned) activity.descriptionView.getText();
        int start = text.toString().indexOf(target);
        text.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(activity.descriptionView);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void descriptionLinksOpenTheAddonOrViewTheUrl() {
        var activity = open("torch-pack");
        var addon = clickLink(activity, "Pirate Skin");
        // A link to an addon starts this screen again with the id in ADDONID. The website link
        // goes to a viewer as ACTION_VIEW.
        assertEquals(AddonDetailActivity.class.getName() + " pirate-skin", addon.getComponent().getClassName() + " " + addon.getStringExtra("ADDONID"));
        var web = clickLink(activity, "website");
        assertEquals(Intent.ACTION_VIEW + " https://example.com/torches", web.getAction() + " " + web.getDataString());
    }

    /**
     * Asserts that both blocks share one column. It then reports the main scroll's width, that
     * column's resource name and whether the right scroll is shown.
     */
    private static String layout(AddonDetailActivity activity) {
        var column = (View) activity.contentDownloadLayout.getParent();
        assertSame(column, activity.findViewById(R.id.layout_checked_versions).getParent());
        return activity.findViewById(R.id.scroll_main).getLayoutParams().width + " " + activity.getResources().getResourceEntryName(column.getId())
                + (activity.findViewById(R.id.scroll_right).isShown() ? " right shown" : "");
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land-mdpi")
    public void tabletShowsTwoColumnsInWideLandscapeAndOneWhenRotated() {
        // In wide landscape the download block sits in download_layout_sub with the right column
        // shown. After rotating to portrait through the same controller, it moves to
        // download_layout_main and the right column is not shown.
        var controller = TestSupport.open(TestSupport.addon("torch-pack"));
        assertEquals("768 download_layout_sub right shown", layout(controller.get()));
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-large-port-mdpi");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals("720 download_layout_main", layout(controller.get()));
    }
}
