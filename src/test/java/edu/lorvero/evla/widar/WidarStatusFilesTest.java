package edu.lorvero.evla.widar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.lorvero.evla.widar.blbpStatus.BlbpQuality;
import edu.lorvero.evla.widar.blbpStatus.BlbpStatusFileBasedProvider;
import edu.lorvero.evla.widar.cbeStatus.CbeStatusProviderFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WidarStatusFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearSettings() {
        System.clearProperty("cbeStatus.fileName");
        System.clearProperty("cbeStatus.fileNameBackup");
    }

    private String write(String name, String xml) throws IOException {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void blbpStatusReadFromQualityFileAndCbeStatusFromStatusFile() throws IOException {
        // BlBP quality: named boards take their quality, the others are good.
        String quality = write("quality.xml", "<widarBlbpQuality>"
                + "<blbp quadrant='2' index='5' quality='BAD'/>"
                + "<blbp quadrant='4' index='15' quality='suspect'/></widarBlbpQuality>");
        BlbpStatusFileBasedProvider blbps = new BlbpStatusFileBasedProvider();
        assertEquals(64, blbps.countBlbps(BlbpQuality.GOOD));
        assertTrue(blbps.setDataSource(quality));
        assertEquals(BlbpQuality.BAD, blbps.getQuality(2, 5));
        assertEquals(BlbpQuality.SUSPECT, blbps.getQuality(4, 15));
        assertEquals(BlbpQuality.GOOD, blbps.getQuality(1, 0));
        assertEquals(62, blbps.countBlbps(BlbpQuality.GOOD));
        assertEquals(1, blbps.countBlbps(BlbpQuality.BAD));
        // A missing source or a board outside the correlator is refused; the last good source stays.
        assertFalse(blbps.setDataSource(new File(tmp.getRoot(), "none.xml").getPath()));
        assertFalse(blbps.setDataSource(write("q5.xml",
                "<widarBlbpQuality><blbp quadrant='5' index='0' quality='BAD'/></widarBlbpQuality>")));
        assertEquals(quality, blbps.getDataSource());
        assertTrue(blbps.refresh());
        assertEquals(1, blbps.countBlbps(BlbpQuality.SUSPECT));
        // A DOCTYPE naming a DTD that is not there does not stop the read.
        assertTrue(blbps.setDataSource(write("dtd.xml", "<!DOCTYPE widarBlbpQuality SYSTEM 'absent.dtd'>"
                + "<widarBlbpQuality><blbp quadrant='1' index='0' quality='BAD'/></widarBlbpQuality>")));
        assertEquals(BlbpQuality.BAD, blbps.getQuality(1, 0));

        // CBE status: a report the schema accepts is read, another document is not; when neither
        // the file nor its backup gives a status, fetch falls back to the bundled report.
        CbeStatusProviderFile cbe = new CbeStatusProviderFile();
        assertNotNull(cbe.fetchFromFile(write("cbe.xml", "<cbe><node name='n1' state='up'/></cbe>")));
        String other = write("other.xml", "<status/>");
        assertNull(cbe.fetchFromFile(other));
        System.setProperty("cbeStatus.fileName", new File(tmp.getRoot(), "missing.xml").getPath());
        System.setProperty("cbeStatus.fileNameBackup", other);
        assertNotNull(cbe.fetch());
    }
}
