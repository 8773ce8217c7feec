package edu.lorvero.sss.model.source.experiment;

import edu.lorvero.sss.model.source.Source;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

/**
 * This UI object displays a sky map of sources.
 * <p/>
 * <b>Mouse Controls</b>
 * <ul>
 *     <li>Left-Click - center the map on the selected point</li>
 *     <li>Right-Click - pop up an information window</li>
 *     <li>Wheel + Nothing - zoom in or out</li>
 *     <li>Wheel + Shift - change the latitude of the center</li>
 *     <li>Wheel + Control - change the longitude of the center</li>
 *     <li>Wheel + Shift + Control - change both longitude and latitude of
 *           the center</li>
 * </ul>
 */
public class SourceMapComponent
   extends JComponent
{
    private static final long serialVersionUID = 1L;

    /**
     * The map that holds the sources and does the actual painting.
     */
    protected SourceMap map = new SourceMap();

    /**
     * Construct a new source map component.
     */
    public SourceMapComponent()
    {
        configure();
    }

    /**
     * Initialize the size of the map; add the special mouse controls.
     */
    private void configure()
    {
        this.setDoubleBuffered(true);
        // The starting size is the map's own size. paintComponent later resizes the map to
        // whatever size this component is given.
        Dimension prefSize = new Dimension(map.getWidth(), map.getHeight());
        this.setPreferredSize(prefSize);
        this.setSize(prefSize);

        // Special mouse controls!
        new SourceMapMouseControl(this);
    }

    /**
     * Paint the map, first resizing it to the current size of this component.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;

        // The background is painted first, so the map draws over it rather than being covered.
        super.paintComponent(g2);

        // The component may have been resized since the last paint.
        map.setSize(getSize());

        // The map paints only after setSize, so it always draws at the component's current size.
        map.paint(g2);
    }

    /**
     * This SwingWorker adds a collection of sources to the map in the
     *   background, showing progress in a ProgressMonitor.
     *
     */
    private class AddSourceTask
       extends SwingWorker<Void, Void>
    {
        /**
         * Owner is the Map Component that we'll be issuing repaint requests
         *   to.
         */
        private SourceMapComponent owner;

        /**
         * This must be set before execute; doInBackground reads its size right away.
         */
        private Collection<? extends Source> newSources;

        private String collectionName;

        private ProgressMonitor monitor;

        /**
         * Initialize state fields.
         *
         * @param owner
         */
        public AddSourceTask(SourceMapComponent owner)
        {
            super();
            this.owner = owner;
            // This stays null only if setCollectionName is never called. addSources always calls
            // it.
            collectionName = null;
        }

        void setRawMaterial(Collection<? extends Source> newSources)
        {
            this.newSources = newSources;
        }

        void setCollectionName(String newName)
        {
            // A null name becomes "Anonymous", so this task never hands the map a null collection
            // name.
            this.collectionName = (newName == null ? "Anonymous" : newName);
        }

        /**
         * Add each of the new sources to the owner's map, updating the
         *   progress monitor as we go.
         */
        @Override
        public Void doInBackground()
        {
            // The monitor runs from 0 to the source count. An empty collection skips the loop and
            // just closes the monitor.
            int srcCnt = newSources.size();
            monitor = new ProgressMonitor(owner, "Adding " + srcCnt + " New "
                + "Sources to Map",
                "Added 0 sources so far...", 0, newSources.size());

            // The more sources we're handling, the less often the note changes.
            int displayIncr = 10;

            // With 1000 or more sources the popup shows at once and the note changes every 100th
            // source. With 20 or fewer it changes on every source; otherwise on every 10th. For
            // 250 sources the note changes at 10, 20, ... 250.
            if(srcCnt >= 1000)
            {
                displayIncr = 100;
                monitor.setMillisToDecideToPopup(0);
                monitor.setMillisToPopup(0);
            }
            else if(srcCnt <= 20)
            {
                displayIncr = 1;
            }

            int s = 0;
            for(Source src : newSources)
            {
                owner.map.addSource(src, collectionName);
                monitor.setProgress(++s);
                // The note changes only on multiples of displayIncr. With 1234 sources the last
                // note reads 1200, while the progress bar still reaches 1234.
                if((s % displayIncr) == 0)
                {
                    monitor.setNote("Added " + s + " sources so far...");
                }
            }
            monitor.close();

            return null;
        }

        /**
         * Force a re-paint.
         */
        @Override
        public void done()
        {
            // SwingWorker runs done on the event dispatch thread, so one repaint covers the whole
            // batch.
            owner.repaint();
        }
    }

    /**
     * Add a new source to be mapped. Just pass this along to the map; it will
     *   put it wherever it belongs.
     *
     * @param newSource
     */
    public void addSource(Source newSource)
    {
        // Unlike addSources, this adds nothing to a repaint request; the caller decides when to
        // repaint.
        map.addSource(newSource);
    }

    /**
     * Add a collection of new sources to be mapped. Just pass this along to
     *   the map; it will put everything wherever it belongs.
     *
     * @param newSources
     */
    public void addSources(Collection<? extends Source> newSources)
    {
        // A null name is turned into "Anonymous" by the task.
        addSources(newSources, null);
    }

    /**
     * Add a new source to be mapped. Just pass this along to the map; it will
     *   put it wherever it belongs.
     *
     * @param newSource
     */
    public void addSource(Source newSource, String collectionName)
    {
        map.addSource(newSource, collectionName);
    }

    /**
     * Add a collection of new sources to be mapped. The sources are added in
     *   the background; the map is repainted when all have been added.
     *
     * @param newSources
     * @param collectionName
     */
    public void addSources(Collection<? extends Source> newSources,
                           String collectionName)
    {
        // A SwingWorker runs only once, so each call builds a new task. The call returns at once;
        // the sources appear after the background work is done.
        AddSourceTask sourceAdder = new AddSourceTask(this);
        sourceAdder.setCollectionName(collectionName);
        sourceAdder.setRawMaterial(newSources);
        sourceAdder.execute();
    }

    /**
     * Add information on map mouse controls to a HTML-oriented string. If the
     *  provided string is null, the method will create one. The string is
     *  returned, whether this method needed to create it or not.
     *
     * @param toUpdate
     * @return
     */
    public StringBuilder appendHtmlMouseHelp(StringBuilder toUpdate)
    {
        // A null argument gets a new builder. The builder that was used is always returned, so
        // calls can be chained.
        StringBuilder dest = toUpdate;
        if(dest == null)
        {
            dest = new StringBuilder();
        }

        // Describe the mouse controls.
        dest.append("<dl>");
        dest.append("<dt><b>Single Left Click</b></dt>");
        dest.append("<dd>Causes the point under the mouse pointer to become the new");
        dest.append(" center of the map.</dd>");
        dest.append("<dt><br/><b>Single Right Click</b></dt>");
        dest.append("<dd>Pops up information about the source under the mouse pointer.");
        dest.append(" <i>(At this time a window pops up no matter where the mouse");
        dest.append(" pointer is, and it contains a temporary fixed message.)</i></dd>");
        dest.append("<dt><br/><b>Mouse Wheel Movement</b></dt>");
        // An inner list for the wheel modes sits inside the outer list. It is closed by the first
        // of the two closing tags below.
        dest.append("<dl>");
        dest.append("<dt><i>While pressing neither <tt>shift</tt> key nor"
            + " <tt>control</tt> key:</i></dt>");
        dest.append("<dd>Zooms the map in or out while maintaining the same center.</dd>");
        dest.append("<dt><i>While pressing <tt>shift</tt> key, but not"
            + " <tt>control</tt> key:</i></dt>");
        dest.append("<dd>Changes the latitude of the center of the map, without changing");
        dest.append(" either the longitude or the radius.</dd>");
        dest.append("<dt><i>While pressing <tt>control</tt> key, but not"
            + " <tt>shift</tt> key:</i></dt>");
        dest.append("<dd>Changes the longitude of the center of the map, without changing");
        dest.append(" either the latitude or the radius.</dd>");
        dest.append("<dt><i>While pressing both <tt>shift</tt> key and"
            + " <tt>control</tt> key:</i></dt>");
        dest.append("<dd>Changes both the longitude and latitude of the center of the map,");
        dest.append(" without changing the radius.</dd>");
        dest.append("</dl>");
        dest.append("</dl>");

        return dest;
    }
}
