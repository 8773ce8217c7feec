package edu.lorvero.sss.dao.source;

import edu.lorvero.sss.astronomy.PolynomialPosition;
import edu.lorvero.sss.astronomy.PolynomialPositionTable;
import edu.lorvero.sss.astronomy.SimpleSkyPosition;
import edu.lorvero.sss.astronomy.SkyPositionType;
import edu.lorvero.sss.astronomy.StokesParameter;
import edu.lorvero.sss.dao.UpdateInterceptor;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.RepositoryException;
import edu.lorvero.sss.model.source.DescriptiveBrightness;
import edu.lorvero.sss.model.source.Source;
import edu.lorvero.sss.model.source.SourceBrightness;
import edu.lorvero.sss.model.source.SourceCatalog;
import edu.lorvero.sss.model.source.SourceGroup;
import edu.lorvero.sss.model.source.SourceImageLink;
import edu.lorvero.sss.model.source.parser.Astro2007aHtmlTableReader;
import edu.lorvero.sss.model.source.parser.VlbaSourceCatalogReader;
import edu.lorvero.sss.util.StringUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

import org.apache.log4j.Logger;

/**
 * This class provides a means of updating the VLBA source catalog by reading
 * it from a text file.
 *
 */
public class VlbaCatalogUpdater {
	private URL inputFile;
	private SourceCatalog inputCatalog;
	private VlbaSourceCatalogReader catalogReader;
	
	public VlbaCatalogUpdater() {
		catalogReader = new VlbaSourceCatalogReader();
	}
	
	/**
	 * Reads a new VLBA catalog from the supplied input text file and
	 * returns it.
	 * @param inputTextFile
	 * @param errorMessages
	 * @return
	 * @throws IOException 
	 */
	public SourceCatalog getNewCatalog(
			URL inputTextFile, StringBuilder errorMessages) throws IOException {
		this.inputFile = inputTextFile;
		this.catalogReader.setOriginOfSourceInformation(inputFile.toString());
		// The reader is handed the catalog from the previous read, which is still null on the
		// first call. The result is taken from the reader afterwards even when read reports
		// failure, so a failed read adds its errors and processing goes on with whatever the
		// reader holds.
		if (!this.catalogReader.read(this.inputFile.openStream(), 
				this.inputCatalog)) {
			errorMessages.append(this.catalogReader.getErrors());
		}
		this.inputCatalog = this.catalogReader.getCatalog();
		return this.inputCatalog;
	}
	
	/**
	 * Returns the catalog most recently read from an input text file.  If no
	 * file has been read yet, this method returns null.
	 * @return
	 */
	public SourceCatalog getNewCatalog() {
		return this.inputCatalog;
	}
	
	/**
	 * Updates the supplied destination SourceCatalog with information derived
	 * from the catalog most recently read from an input text file.  If no
	 * file has been read yet, this method has no effect and returns null.
	 * @param destination - The SourceCatalog to be updated.
	 * @param errorMessages 
	 * @return
	 */
	public SourceCatalog updateCatalog(SourceCatalog destination, 
			SourceCatalog scrapCat, StringBuilder errorMessages) {
		if (this.inputCatalog != null) {
			update(destination, scrapCat, errorMessages);
		}
		return this.inputCatalog;
	}
	
	/**
	 * Updates the supplied destination SourceCatalog with information derived
	 * from the supplied input text file.
	 * @param inputTextFile
	 * @param destination SourceCatalog that will be updated using data from
	 * _inputTextFile_
	 * @throws IOException 
	 */
	public SourceCatalog updateCatalog(
			URL inputTextFile, SourceCatalog destination, 
			SourceCatalog scrapCat, StringBuilder errorMessages) throws IOException {
		this.inputFile = inputTextFile;
		this.catalogReader.setOriginOfSourceInformation(inputFile.toString());
		// The reader sorts the file's sources against the destination. As in getNewCatalog,
		// errors are collected, and the catalog is still taken from the reader after a failed read.
		if (!this.catalogReader.read(this.inputFile.openStream(), 
				destination)) {
			errorMessages.append(this.catalogReader.getErrors());
		}
		this.inputCatalog = this.catalogReader.getCatalog();
		// The destination is touched only if the reader produced a catalog; otherwise null is
		// returned and nothing changes.
		if (this.inputCatalog != null) {
			update(destination, scrapCat, errorMessages);
		}
		return this.inputCatalog;
	}
	
	/**
	 * Returns the errors reported by the catalog reader.
	 * @return
	 */
	public StringBuilder getErrorMessages() {
		return this.catalogReader.getErrors();
	}
	
	/**
	 * Updates the contents of the destination SourceCatalog to make it match
	 * the contents of the input SourceCatalog.
	 * @param destination
	 * @param recycleBin 
	 * @param errorMessages 
	 */
	private void update(SourceCatalog destination, 
			SourceCatalog recycleBin, StringBuilder errMsgs) {
		//Copy the notes one by one into the destination's existing notes.
		for (String note : this.inputCatalog.getNotes()) {
			destination.getNotes().add(note);
		}
		// Added sources are handled first, then removed ones, then modified ones, all against the
		// same destination.
		for (Source newSource : this.catalogReader.getAddedSources()) {
			//Check for a source of the same name already existing in the
			//catalog before we add it.
			List<Source> sameName;
			try {
				sameName = destination.findSourceByName(newSource.getName());
			} catch (RepositoryException ex) {
				// A failed lookup counts as "no match", so the source is added as new.
				sameName = null;
			}
			if (sameName != null && sameName.size() > 0) {
				errMsgs.append("Source ")		
					.append(newSource.getName())
					.append(" was marked as a new source, but was already ")
					.append("found in catalog ").append(
							destination.getName()).append(", so the existing ")
					.append("source will be modified.")
					.append(StringUtil.EOL);
				// When several sources share the name, only the first match is modified.
				modifySource(sameName.get(0), newSource, errMsgs);
			} else {
				//Okay: looks like this source really is new.
				destination.addItem(newSource);
			}
		}
		for (Source unwantedSource : this.catalogReader.getRemovedSources()) {
			// The source leaves the destination even when there is no recycle bin; in that case it
			// is simply dropped.
			destination.removeItem(unwantedSource);
			if (recycleBin != null) {
				int count;
				try {
					count = recycleBin.findSourceByName(
							unwantedSource.getName()).size();
				} catch (RepositoryException ex) {
					count = 0;
				}
				// Example: if the recycle bin already holds 2 sources named "X", the moved source
				// becomes "X-2". If the lookup fails, count is 0 and the name is kept.
				if (count > 0) {
					//A source by this name is already in the scrap heap.
					//To avoid conflicting names, append the first number
					//from the count of same-named sources that is not yet
					//used to the name of the source we're moving to the
					//scrap catalog.
					String baseName = unwantedSource.getName();
					try {
						while (recycleBin.findSourceByName(
								baseName + "-" + count).size() > 0) {
							count++;
						}
					} catch (RepositoryException ex) {
						//keep the current count
					}
					unwantedSource.setName(baseName + "-" 
							+ count);
				}
				recycleBin.addItem(unwantedSource);
			}
		}
		for (Source modifiedSource : this.catalogReader.getModifiedSources()) {
			//Find the source in _destination_ so we can modify it.
			Source currentSource;
			try {
				List<Source> sameNames = 
					destination.findSourceByName(modifiedSource.getName());
				// As with added sources, only the first same-named source is modified.
				currentSource = 
					sameNames.size() == 0 ? null : sameNames.get(0);
			} catch (RepositoryException ex) {
				currentSource = null;
			}
			if (currentSource == null) {
				errMsgs.append("Source ")
					.append(modifiedSource.getName())
					.append(" was marked as a modification, but was not ")
					.append("found in catalog ").append(
							destination.getName()).append(", so it will be ")
					.append("added.")
					.append(StringUtil.EOL);
				destination.addItem(modifiedSource);
			} else {
				modifySource(currentSource, modifiedSource, errMsgs);
			}
		}
}

	/**
	 * Updates one source based on the data contained in another source.
	 * @param currentSource
	 * @param newSource
	 * @param errMsgs
	 */
	private void modifySource(Source currentSource, 
			Source newSource, StringBuilder errMsgs) {
		errMsgs.append("A modification to source  ")
			.append(currentSource.getName())
			.append(" has been detected.  ")
			.append("The code that performs the modification ")
			.append("has not yet been tested, ")
			.append("so please hand-check the values for this source.");
		// A single "now" is used, so the brightness start, the old position's end, the new
		// position's start and its reference time all match exactly.
		Date now = new Date();
		TimeInterval validTime = new TimeInterval();
		// Starts at now and keeps the end of a fresh TimeInterval. This one interval object is
		// given to every added brightness and to the new position.
		validTime.set(now, validTime.getEnd());
		//Only descriptive brightnesses are added, valid from now on.
		for (SourceBrightness sb :
			newSource.getCentralSubsource().getBrightnesses()) {
			// Brightnesses of any other kind in the new source are ignored.
			if (sb instanceof DescriptiveBrightness) {
				sb.setValidTime(validTime);
				currentSource.getCentralSubsource().getBrightnesses().add(sb);
			}
		}
		//For the source positions, we add a new polynomial item to the
		//current position table.
		SkyPositionType currType = currentSource.getCentralSubsource()
				.getPosition().getType();
		PolynomialPositionTable table;
		if (currType.equals(SkyPositionType.POLYNOMIAL_TABLE)) {
			table = (PolynomialPositionTable)
				currentSource.getPosition();
		} else if (currType.equals(SkyPositionType.SIMPLE)) {
			//Need to convert this position to a table containing one item.
			table = new PolynomialPositionTable();
			table.add(((SimpleSkyPosition)currentSource.getPosition())
					.toPolynomialPosition());
			currentSource.getCentralSubsource().setPosition(table);
		} else {
			// Any other position type aborts the whole update with an unchecked exception.
			throw new RuntimeException(
					"Unexpected source position type: " + currType);
		}
		//Sort the table by valid time and make the position that is valid
		//now end at "now"; the new position is valid from "now".
		table.sort();
		// The table has to hold an entry valid at "now" so that entry can be ended there.
		PolynomialPosition pp = table.get(now);
		pp.setValidTime(new TimeInterval(pp.getValidTime().getStart(), now));
		//Now create the new position and add it to the table.
		PolynomialPosition newPp = 
			((SimpleSkyPosition)newSource.getPosition()).toPolynomialPosition();
		newPp.setReferenceTime(now);
		newPp.setValidTime(validTime);
		table.add(newPp);
	}

	
	private static final Logger log = 
		Logger.getLogger(VlbaCatalogUpdater.class);
	/**
	 * Shared by startTimer and endTimer, so timed steps cannot be nested.
	 */
	private static long taskStart;
	
	private static final String CATALOG_NAME = "VLBA";
	private static final String REMOVED_SOURCES_CAT_NAME = "VLBA-ex";
	private static final Frequency VLBA_S_FREQ = new Frequency("2.2");
	private static final Frequency VLBA_X_FREQ = new Frequency("8.4");
	/**
	 * Used for the flux-vs-frequency link, which is not tied to one band.
	 */
	private static final Frequency NULL_FREQ = new Frequency("0.0");
	private static final String URL_BASE_NASA = 
		"http://lacerta.gsfc.nasa.gov/vlbi/spectrum_info/";
	private static final String URL_BASE_VLBA = 
		"http://calibrators.example/astro/calib/data/";
	private static final String URL_BASE_S = URL_BASE_VLBA + "S/";
	private static final String URL_BASE_X = URL_BASE_VLBA + "X/";
	private static final String IMG_NOTE_GIF = "Naturally weighted CLEAN image";
	private static final String IMG_NOTE_RAD_GIF = 
		"Correlated flux density vs. projected baseline length";
	/**
	 * Filled only by initImageNames. While it is empty, addImageLinksTo adds only the flux link.
	 */
	private static final List<String> S_FILE_NAMES = new ArrayList<String>();
	private static final List<String> X_FILE_NAMES = new ArrayList<String>();
	private static final HibernateSourceDao SRC_DAO;
	
	/**
	 * Creates the dao instance; if that fails, the error is logged and class
	 * initialization fails.
	 */
	static {
		// If this fails the class cannot be initialized, and any later use of it throws
		// NoClassDefFoundError.
		try {
			SRC_DAO = new HibernateSourceDao("/source_hibernate.cfg.xml", 
					new UpdateInterceptor(21212L));
		} catch (Throwable th) {
			log.fatal("Could not Initialize dao layer!", th);
			throw new ExceptionInInitializerError(th);
		}
	}
	
	
	/**
	 * Runs the updater from the command line with these arguments:
	 * ( -replace | -update [yyyy.mm.dd] ) -input URL_of_text_file
	 * The URL of the input text file follows '-input'.  The date is optional
	 * and follows '-update' if it is supplied.
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) 
	throws Exception {
		CommandLineArgs instructions = new CommandLineArgs();
		VlbaCatalogUpdater updater = processArgs(args, instructions);
		StringBuilder errMsgs = new StringBuilder();
		// A null updater means the arguments were rejected; only the usage message and "DONE." are
		// printed.
		if (updater != null) {
			System.out.println();
			System.out.println(new Date());
			System.out.println();
			startTimer("Fetching current VLBA catalog from DB");
			SourceCatalog vlbaCat = fetchCatalogFromDB(CATALOG_NAME);
			endTimer();
			//processArgs has already checked that an input URL was supplied.
			URL inputFile = new URL(instructions.inputFile);
			if (instructions.update) {
				updateDatabaseCatalog(
						updater, inputFile, vlbaCat, errMsgs);
			} else {
				//'Replace' catalog mode...
				replaceDatabaseCatalog(updater, inputFile, vlbaCat, errMsgs);
			}
			SRC_DAO.commitTransaction();
		}
		if (errMsgs.length() > 0) {
			System.out.println();
			System.out.println("Issues found while reading " + 
					instructions.inputFile + ":");
			System.out.println();
			System.out.println(errMsgs);
		}
		System.out.println("DONE.");
		System.out.println();
		System.out.println(new Date());
	}

    /**
	 * This method updates the VLBA catalog in the DB from a text file.
	 * The update mode is selected by supplying the 
	 * '-update' option on the command line.
	 * @param updater
	 * @param inputFile 
	 * @param currVlbaCat 
	 * @param errMsgs
	 * @throws Exception 
	 */
	private static void updateDatabaseCatalog(
			VlbaCatalogUpdater updater, 
			URL inputFile, 
			SourceCatalog currVlbaCat,
			StringBuilder errMsgs) throws Exception {
		startTimer("Fetching current VLBA-ex catalog from DB");
		SourceCatalog vlbaScrapCat = 
			fetchCatalogFromDB(REMOVED_SOURCES_CAT_NAME);
		endTimer();
		startTimer("Reading catalog from text file");
		updater.updateCatalog(
				inputFile, currVlbaCat, vlbaScrapCat, errMsgs);
		endTimer();
		startTimer("Updating groups of VLBA catalog");
		// In update mode only the newly added sources are placed into groups.
		updateGroups(currVlbaCat, updater.catalogReader.getAddedSources());
		endTimer();
		startTimer("Updating image links");
		initImageNames();
		for (Source source : updater.catalogReader.getAddedSources()) {
			addImageLinksTo(source);
		}
		endTimer();
		startTimer("Updating flux & links from 2007a Astro");
		// One failing source stops the remaining sources, but the failure is only reported and
		// both catalogs are still saved.
		try {
			Astro2007aHtmlTableReader astroReader = 
				new Astro2007aHtmlTableReader();
			for (Source source : updater.catalogReader.getAddedSources()) {
				astroReader.addFileBrightnessesTo(source);
				astroReader.addLinksTo(source);
			}
		} catch (Exception ex) {
			errMsgs.append("Trouble fetching links from 2007a Astro. ");
			errMsgs.append("Exception message:").append(StringUtil.EOL);
			errMsgs.append(ex.getMessage()).append(StringUtil.EOL);
			ex.printStackTrace();
		}
		endTimer();
		startTimer("Saving updated VLBA catalog to DB");
		SRC_DAO.save(currVlbaCat);
		endTimer();
		startTimer("Saving updated VLBA-ex catalog to DB");
		SRC_DAO.save(vlbaScrapCat);
		endTimer();
	}

	/**
	 * This method replaces the VLBA catalog in the DB with one read from a
	 * text file.  This mode is selected by the '-replace' command-line option.
	 * @param updater
	 * @param inputFile 
	 * @param currVlbaCat 
	 * @param errMsgs
	 * @throws Exception 
	 */
	private static void replaceDatabaseCatalog(
			VlbaCatalogUpdater updater, URL inputFile, 
			SourceCatalog currVlbaCat, StringBuilder errMsgs) 
	throws Exception {
		//For 'replace' mode, we make a brand new catalog.
		startTimer("Reading catalog from text file");
		SourceCatalog newCat = updater.getNewCatalog(inputFile, errMsgs);
		endTimer();
		// If no catalog was read, the DB is left unchanged.
		if (newCat != null) {
			//The catalog name is "VLBA"
			newCat.setName(CATALOG_NAME);
			startTimer("Making groups");
			updateGroups(newCat, newCat.getSources());
			endTimer();
			startTimer("Fetching image links");
			initImageNames();
			for (Source source : newCat.getSources()) {
				addImageLinksTo(source);
			}
			endTimer();
			startTimer("Fetching flux & links from 2007a Astro");
			try {
				Astro2007aHtmlTableReader astroReader = 
					new Astro2007aHtmlTableReader();
				astroReader.addFileBrightnessesTo(newCat);
				astroReader.addLinksTo(newCat);
			} catch (Exception ex) {
				errMsgs.append(
						"Trouble fetching links from 2007a Astro. ");
				errMsgs.append("Exception message:").append(StringUtil.EOL);
				errMsgs.append(ex.getMessage()).append(StringUtil.EOL);
				ex.printStackTrace();
			}
			endTimer();
			startTimer("Removing current VLBA catalog from DB");
			// The old catalog is deleted before the new one is saved. Both are named "VLBA", and
			// fetchCatalogFromDB rejects more than one catalog of the same name.
			SRC_DAO.delete(currVlbaCat);
			endTimer();
			startTimer("Adding new VLBA catalog to DB");
			SRC_DAO.save(newCat);
			endTimer();
			System.out.println(
					"  *** TODO: restore code that removes " +
					REMOVED_SOURCES_CAT_NAME + " ***");
		}
	}

	private static void updateGroups(SourceCatalog cat, List<Source> newSources) {
		//FIXME: sources are only added to groups; sources that leave a group
		//are not removed from it.
		for (Source src : newSources) {
			SortedMap<String, String> udvs = src.getUserDefinedValues();
			// Sources without a "Reference" value belong to no group.
			if (udvs.keySet().contains("Reference")) {
				String groupName = udvs.get("Reference");
				SourceGroup group = cat.getGroup(groupName);
				if (group == null) {
					group = new SourceGroup(cat, groupName);
				}
				group.add(src);
			}
		}
		// Sorting happens after all additions, so new groups land in name order.
		cat.sortGroups(SourceGroup.getNameComparator());
		cat.updateRaAndDecGroups();
	}

	private static void initImageNames() {
		//Fetch the names of the S-band images.
		try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(
					new URL(URL_BASE_VLBA + "Sfiles").openStream()))) {
			String name;
			while ((name = reader.readLine()) != null) {
				S_FILE_NAMES.add(name);
			}
		} catch (Exception ex) {
			System.out.println(
					"Will not be able to fetch S-band images. " + ex.getMessage());
		}
		//Fetch the names of the X-band images.
		try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(
					new URL(URL_BASE_VLBA + "Xfiles").openStream()))) {
			String name;
			while ((name = reader.readLine()) != null) {
				X_FILE_NAMES.add(name);
			}
		} catch (Exception ex) {
			System.out.println(
					"Will not be able to fetch X-band images. " + ex.getMessage());
		}
	}

	private static void addImageLinksTo(Source s) {
		//We always add the FluxVSFrequency link; the band images are added
		//only if they are listed for the source.
		addImageLink(s, URL_BASE_NASA, s.getName() + ".ps", NULL_FREQ, 
				"Flux vs Frequency");
		String name = s.getName() + ".gif";
		if (S_FILE_NAMES.contains(name)) {
			addImageLink(s, URL_BASE_S, name, 
					VLBA_S_FREQ, IMG_NOTE_GIF);
		}
		name = s.getName() + ".rad.gif";
		if (S_FILE_NAMES.contains(name)) {
			addImageLink(s, URL_BASE_S, name, 
					VLBA_S_FREQ, IMG_NOTE_RAD_GIF);
		}
		name = s.getName() + ".gif";
		if (X_FILE_NAMES.contains(name)) {
			addImageLink(s, URL_BASE_X, name, 
					VLBA_X_FREQ, IMG_NOTE_GIF);
		}
		name = s.getName() + ".rad.gif";
		if (X_FILE_NAMES.contains(name)) {
			addImageLink(s, URL_BASE_X, name, 
					VLBA_X_FREQ, IMG_NOTE_RAD_GIF);
		}
	}

	private static void addImageLink(Source src, String location, 
			String fileName, Frequency freq, String comment) {
		try {
			SourceImageLink image = new SourceImageLink();
			image.setDisplayName(fileName);
			image.setImageLocation(new URL(location + fileName));
			image.setFrequency(freq);
			image.setPolarization(StokesParameter.I);
			image.setComments(comment);
			src.getImageLinks().add(image);
		} catch (Exception ex) {
			//eat exception -- the link is simply not added.
		}
	}

	/**
	 * Returns the single catalog of that name. If none exists, a new catalog is returned that is
	 * not yet in the DB. More than one aborts the run.
	 */
	private static SourceCatalog fetchCatalogFromDB(String catalogName) 
	throws Exception {
		SourceCatalog catalog = null;
		List<SourceCatalog> catalogs = 
			SRC_DAO.findCatalogByName(catalogName);
		int count = catalogs.size();
		if (count == 1) {
			catalog = catalogs.get(0);
		} else if (count == 0) {
			catalog = new SourceCatalog(catalogName);
		} else {
			throw new RuntimeException("Found " + count
					+ " catalogs named '" + catalogName + "' -- expected only one." 
			+ "  No updates made.");
		}
		return catalog;
	}

	private static VlbaCatalogUpdater processArgs(
			String[] args,
			CommandLineArgs instructions) 
			throws MalformedURLException {
		boolean foundReplace = false;
		boolean foundUpdate = false;
		boolean foundInput = false;
		int dateIndex = -1;
		int urlIndex = -1;
		// If an option appears more than once, the last occurrence decides the index.
		for (int a = 0; a < args.length; a++) {
			String arg = args[a];
			if (arg.equalsIgnoreCase("-replace")) {
				foundReplace = true;
			} else if (arg.equalsIgnoreCase("-update")) {
				foundUpdate = true;
				// This may point at the next option; the startsWith("-") check below skips it.
				// Example: "-update -input u" keeps the default date.
				dateIndex = a + 1;
			} else if (arg.equalsIgnoreCase("-input")) {
				foundInput = true;
				urlIndex = a + 1;
			}
		}
		boolean error = false;
		if (!foundReplace && !foundUpdate) {
			putUsageMessage("Must specify either '-replace' or '-update'.");
			error = true;
		}
		if (!error && foundReplace && foundUpdate) {
			putUsageMessage("May not specify both '-replace' and '-update'.");
			error = true;
		}
		if (!error && !foundInput) {
			putUsageMessage("Must specify a URL, preceded by '-input'.");
			error = true;
		}
		// True when "-input" is the last argument.
		if (!error && urlIndex >= args.length) {
			putUsageMessage("A URL for the input file must follow '-input'.");
			error = true;
		}
		VlbaCatalogUpdater updater = null;
		if (!error) {
			instructions.inputFile = args[urlIndex];
			instructions.update = foundUpdate;
			if (foundUpdate) {
				if (dateIndex < args.length 
						&& !args[dateIndex].startsWith("-")) {
					instructions.earliestDate = args[dateIndex];
				}
			}
			updater = new VlbaCatalogUpdater();
		}
		return updater;
	}

	private static void startTimer(String msg) {
		taskStart = System.currentTimeMillis();
		System.out.print(msg);
		// Pads the message to 50 columns so the times line up. Example: a 36-character message
		// gets 14 dots; a message of 50 or more characters gets none.
		for (int i = msg.length(); i < 50; i++) {
			System.out.print('.');
		}
	}

	private static void endTimer() {
		// Elapsed seconds with three decimals; for example, 1234 ms prints "  1.234s".
		System.out.printf("%7.3f", 
				((double)(System.currentTimeMillis() - taskStart)) / 1000D);
		System.out.println("s");
	}

	private static void putUsageMessage(String msg) {
		System.out.println(msg);
		System.out.println();
		System.out.println("Usage:");
		System.out.println("  java VlbaCatalogUpdater (-replace | "
				+ "-update [yyyy.mm.dd]) -input URL");
	}
	
	private static class CommandLineArgs {
		boolean update;
		/**
		 * Used when '-update' is not followed by a date.
		 */
		String earliestDate = "1900.01.01";
		String inputFile;
	}
}
