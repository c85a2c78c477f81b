package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The sprite frames as SpriteFrames.loadFrames reads them (the format of /animdata.bin) and as
 * they are measured.
 */
public class FramesTest {

    @Test
    public void aTriangleAndATrailingPrimWithNoDataLoadAndMeasure() throws Exception {
        GameModel game = Host.game();
        // Frame 0 has one part (id 0) of two prims: a triangle from (2, 0) to (10, 4), then a
        // type-9 prim, which has no data; the other 530 frames have no parts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(0);
        out.writeByte(2);
        out.writeByte(12);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(10);
        out.writeShort(4);
        out.writeByte(0);
        out.writeByte(9);
        out.write(new byte[530]);
        Files.write(new File(new File(FramesTest.class.getResource("/").toURI()), "frames-test.bin").toPath(),
                bytes.toByteArray());
        String name = Resources.FILE_NAMES[0];
        game.pauseGame();
        Thread.sleep(100);
        synchronized(game) {
            try {
                Resources.FILE_NAMES[0] = "/frames-test.bin";
                assertTrue(SpriteFrames.loadFrames(game.getResources()));
                assertEquals(8, SpriteFrames.getFrameWidth(0, 0));
                assertEquals(4, SpriteFrames.getFrameHeight(0, 0));
            } finally {
                Resources.FILE_NAMES[0] = name;
                SpriteFrames.loadFrames(game.getResources());
            }
        }
        game.resumeGame();
    }
}
