/*
 * Writes audio packs with the library's FilePacker and makes Robolectric's MediaPlayer treat the
 * packed sounds as playable media. device installs a transform that turns a file descriptor and an
 * offset into the text packed there. It registers those texts, or plain URLs, as known sources and
 * records each player created; playing then reports which players are started. The static known
 * array links device and playing, so device must be called first.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import ir.sybevio.inside.sharedlibs.resources.filepack.FilePacker;

import static org.robolectric.Shadows.shadowOf;

/** Audio packs by the library's FilePacker; Robolectric's MediaPlayer as the device playing them. */
public class TestPacks {

    private static String[] known;

    /** Packs sound/<voice>.aac entries into audioam (2) or audiobr (4), sized and flagged as downloaded. */
    public static void write(Context context, int index, String... voices) throws Exception {
        Realm.init(context);
        // The pack is named after Current.FILES[index] without its .pack suffix.
        FilePacker packer = new FilePacker(context.getFilesDir(), Current.FILES[index].replace(".pack", ""));
        packer.prepare();
        for (String voice : voices)
            packer.next(sound(voice), "sound/" + voice + ".aac");
        packer.close();
        // Both FILES[index] and FILES[index + 1] are padded and flagged, so the pair counts as
        // downloaded.
        TestDictionaries.pad(context, index);
        TestDictionaries.pad(context, index + 1);
    }

    /** The bytes packed for a voice. */
    public static String sound(String voice) {
        // The ';' ends each packed sound, and the descriptor transform in device cuts the text
        // there.
        return "aac " + voice + ";";
    }

    /** The device knows these sources (a descriptor by the bytes at its offset); returns the players made. */
    public static List<ShadowMediaPlayer> device(String... sources) {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Reads up to 64 bytes at the descriptor's offset and keeps the text up to and
                // including the first ';', so a player set to a pack entry gets the same source
                // string as sound(voice). Without a ';', indexOf gives -1 and the result is empty,
                // as it is on any read error.
                try {
                    ByteBuffer buffer = ByteBuffer.allocate(64);
                    new FileInputStream(fd).getChannel().read(buffer, offset);
                    String read = new String(buffer.array(), 0, buffer.position(), "UTF-8");
                    return read.substring(0, read.indexOf(';') + 1);
                } catch (Exception e) {
                    return "";
                }
            }
        });
        known = sources;
        // Each source gets 1000 ms of media and no preparation delay.
        for (String source : sources)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        return players;
    }

    /** The sources the players are playing. */
    public static List<String> playing(List<ShadowMediaPlayer> players) {
        DicRun.idle();
        List<String> result = new ArrayList<>();
        // Players are reported in creation order: each started player adds the known source its
        // data source matches.
        for (ShadowMediaPlayer player : players)
            for (String source : known)
                if (player.getState() == ShadowMediaPlayer.State.STARTED
                        && player.getDataSource().equals(DataSource.toDataSource(source)))
                    result.add(source);
        return result;
    }

    /** The list row showing the word. */
    public static View row(Activity main, String word) {
        return row(main.getWindow().getDecorView(), word);
    }

    private static View row(View view, String word) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), word);
                if (found != null)
                    return found;
            }
        } else if (view.getId() == R.id.item && word.equals(((TextView) view).getText().toString())) {
            // The grandparent of the matching R.id.item text view is taken as the row. The first
            // match in child order wins, and null comes back when no text view matches.
            return (View) view.getParent().getParent();
        }
        return null;
    }

    public static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.action_bar)).getMenu();
    }

    /**
     * Advances the main looper clock by 100 ms, running tasks posted with delays up to that point.
     */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
