// The phone's media player: Robolectric's, which here plays a file for the length its header gives and then tells the
// completion listener, as a player does; a file it can't read fails at setDataSource, as on a phone. What plays is in the
// phone's report.
package elias.phone;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class Player extends ShadowMediaPlayer {

    /** What played, for the phone's report. */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    String file;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(path));
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate()), 0));
        } catch (UnsupportedAudioFileException e) {
            log.add("the player can't read " + new File(path).getName());
            throw new IOException("setDataSource failed.: status=0x80000000");
        }
        super.setDataSource(path);
        file = new File(path).getName();
    }

    @Implementation
    protected void start() {
        super.start();
        log.add("the player plays " + file + " (" + getDuration() + " ms)");
    }

    @Override
    public void invokeCompletionListener() {
        log.add("the player reaches the end of " + file);
        super.invokeCompletionListener();
    }
}
