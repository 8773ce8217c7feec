/*
 * Builds a Swing form for an exposure calculator and keeps it in step with the single
 * EvlaExposureCalculator held in the calculator field. User edits reach ValueListener or
 * CalcTypeListener, which pass them to an updateCalculator method or a calculator setter and then
 * call updateCalculatedValues. That method compares the calculator's partial hash and, when it
 * changed, rewrites the output fields through the adjust methods and collects warnings in userMsg
 * for the registered MessageListeners. The softwareInitiatedComponentUpdate flag marks
 * programmatic component changes, so the events they fire are not taken as user input. Until a
 * valid frequency and a valid bandwidth have both been entered, lockFields keeps most inputs
 * disabled and listeners get only a prompt for those two values. One calculation type at a time
 * (bandwidth, time or noise) is computed, and its fields are shown read-only in the calculated
 * colors.
 */
package edu.lorvero.sss.tools.expoJnlp;

import edu.lorvero.sss.math.MathUtil;
import edu.lorvero.sss.measure.ArcUnits;
import edu.lorvero.sss.measure.FluxDensity;
import edu.lorvero.sss.measure.FluxDensityUnits;
import edu.lorvero.sss.measure.Frequency;
import edu.lorvero.sss.measure.FrequencyUnits;
import edu.lorvero.sss.measure.Latitude;
import edu.lorvero.sss.measure.LinearVelocity;
import edu.lorvero.sss.measure.LinearVelocityUnits;
import edu.lorvero.sss.measure.Temperature;
import edu.lorvero.sss.measure.TemperatureUnits;
import edu.lorvero.sss.measure.TimeDuration;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.resource.ReceiverBand;
import edu.lorvero.sss.model.resource.TelescopeConfiguration;
import edu.lorvero.sss.model.resource.evla.EvlaExposureCalculator;
import edu.lorvero.sss.util.EnumerationUtility;
import edu.lorvero.sss.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * The view component for EvlaExposureCalculator.
 * InputPanel uses EvlaExposureCalculator to update the value
 * of each input whenever the user changes a value.
 * The "model" for the GUI application is therefore effectively
 * EvlaExposureCalculator.
 * <p>
 * The InputPanel extends from <code>JPanel</code>, enforces a minimum
 * width and height, and paints a background image.
 * InputPanel uses the <code>GroupLayout</code> layout manager.
 */
class InputPanel extends JPanel {

    private static final long serialVersionUID = -1;

    /*
     * The panel's data members consist of
     * - the calculator
     * - display components (for the interface)
     * - units displays
     * - formatting data
     *
     * There are several static data members containing common data for this application.
     */

    private static final String UNINIT_FIELD_VALUE = "[Enter a Value]";

    private static final DecimalFormat DECIMAL_FORMATTER;   // for formatting decimals
    static {  // no grouping separators
        DECIMAL_FORMATTER = new DecimalFormat();
        DECIMAL_FORMATTER.setMaximumFractionDigits(50); // allow many fraction digits in user input
        // Without grouping, a displayed value such as 1400 stays plain digits, so the text read
        // back from the field can still be parsed by new BigDecimal in decimalInputIsValid; a
        // grouped "1,400" would fail that parse.
        DECIMAL_FORMATTER.setGroupingUsed(false);
    }

    /**
     * Shared by every update method, which reads it to refresh a component, and by every
     * updateCalculator method and listener, which write user input into it; its partial hash
     * decides whether the display is refreshed.
     */
    EvlaExposureCalculator calculator; // gateway to EVLA model

    private JLabel bandwidthLabel;
    private JLabel velocityBwLabel;
    private JLabel timeNetLabel;
    private JLabel timeGrossLabel;
    private JLabel noiseLabel;
    private JLabel brightTempLabel;
    private JLabel hydrogenLabel;
    private JLabel hydrogenUnitsLabel;


    /**
     * Uses an integer format, so only whole numbers commit as its value;
     * updateCalculatorAntennaCount parses the raw text itself, however.
     */
    private JFormattedTextField antennaInput;
    private JComboBox<Elevation> elevationChooser;
    private JComboBox<Season> weatherChooser;

    private JFormattedTextField frequencyValueInput;
    private JComboBox<String> frequencyUnitsChooser;
    private JFormattedTextField bandwidthValueInput;
    private JComboBox<String> bandwidthUnitsChooser;
    private JFormattedTextField velocityBwValueInput;
    private JComboBox<String> velocityBwUnitsChooser;

    /*
     * Receiver button panel.
     */
    private boolean receiverPanelIsUsingButtons;
    /**
     * Shown alone in receiverButtonPanel when only one receiver band can hold the frequency; the
     * Low and High buttons take its place when two bands can.
     */
    private JLabel receiverDisplay;
    private JRadioButton receiverButtonLow;
    private JRadioButton receiverButtonHigh;
    private ButtonGroup receiverButtonGroup;
    private JPanel receiverButtonPanel;


    /*
     * Array button panel.
     */
    private JRadioButton arrayButtonA;
    private JRadioButton arrayButtonB;
    private JRadioButton arrayButtonC;
    private JRadioButton arrayButtonD;
    private ButtonGroup arrayButtonGroup;
    private JPanel arrayButtonPanel;

    /*
     * Digitizer button panel.
     */
    private JRadioButton digitizerButtonAuto;
    private JRadioButton digitizerButton3Bit;
    private JRadioButton digitizerButton8Bit;
    private ButtonGroup digitizerButtonGroup;
    private JPanel digitizerButtonPanel;


    /*
     * Polarization button panel.
     */
    private JRadioButton polarButton1;
    private JRadioButton polarButton2;
    private ButtonGroup polarButtonGroup;
    private JPanel polarButtonPanel;

    /*
     * Weighting button panel
     */
    private JRadioButton weightButtonNatural;
    private JRadioButton weightButtonRobust;
    private ButtonGroup weightButtonGroup;
    private JPanel weightButtonPanel;


    private JTextField timeNetInput; // has :mm:ss units
    private JTextField timeGrossInput; // has :mm:ss units
    private JFormattedTextField noiseValueInput;

    private JFormattedTextField brightTempValueInput;
    private JComboBox<String> noiseUnitsChooser;
    private JComboBox<String> brightTempUnitsChooser;


    /*
     * Hydrogen column display.
     */
    private JPanel hydrogenPanel;
    private JLabel hydrogenValueDisplay;

    private JPanel calcButtonPanel;
    private JRadioButton calcButtonBandwidth;
    private JRadioButton calcButtonTime;
    private JRadioButton calcButtonNoise;
    private ButtonGroup calcButtonGroup;

    /**
     * Each flag turns true on the first valid entry of its value and is never cleared here;
     * userInitIsDone needs both, and the frequency and bandwidth update methods do nothing while
     * their flag is false, so UNINIT_FIELD_VALUE stays visible.
     */
    private boolean frequencyValueInit;  // only update display when value != UNINIT_FIELD_VALUE
    private boolean bandwidthValueInit;  //   ""

    /**
     * Captured from a fresh text field in initComponents, before any field is restyled, so
     * enableInput can restore the look-and-feel defaults after disableInput changed them.
     */
    private Color foregroundNormal;
    private Color backgroundNormal;
    /**
     * Colors for the fields of the calculated quantity; ComboRenderer also applies them to
     * disabled units combo boxes.
     */
    private static final Color foregroundCalc = new Color(200, 0, 0);
    private static final Color backgroundCalc = Color.white;

    /**
     * Labels are drawn light because the panel paints a darkened image behind them; the yellow
     * variant marks the labels of the calculated quantity.
     */
    private static final Color foregroundLabel = Color.white;
    private static final Color foregroundLabelCalc = Color.yellow;


    private Font normalFont;
    private Font boldFont;

    // clients that receive the messages for the user

    private List<MessageListener> listeners;



    // builds the complete GUI

    InputPanel() {
        // Non-opaque, so Swing does not fill the background over what paint draws first.
        setOpaque(false);
        calculator = new EvlaExposureCalculator();
        listeners = new ArrayList<MessageListener>();
        // The message buffer and listener list must exist before initComponents, because the
        // update methods it runs can reach the message code.
        userMsg = new StringBuilder();
        // The order matters: components must exist before they are laid out, the layout needs the
        // panels built in initComponents, and listeners are attached only after initComponents, so
        // its first fill from the calculator fires no user-input handling.
        initComponents();
        layoutComponents();
        connectComponents();
        initBackgroundImage();
        setVisible(true);

        // force click to call observer for calcButtonPanel
        calcButtonBandwidth.doClick();
        // CalcTypeListener acts only after it has seen both a DESELECTED and a SELECTED event.
        // Clicking Bandwidth and then Time guarantees at least one full switch whatever type the
        // calculator started with, so the panel ends in TIME_ON_SOURCE mode with the time fields
        // read-only and the calculator told the type.
        calcButtonTime.doClick();

        // clear timeNet/timeGross
        timeNetInput.setText(null);
        // Time is the calculated value at this point, and the calculator has no frequency or
        // bandwidth from the user yet, so the time fields start empty instead of showing a
        // meaningless result.
        timeGrossInput.setText(null);

        // Runs after the clicks above, because the locked list disables the calc buttons and time
        // fields, and a disabled button would not respond to doClick.
        lockFields();

        // prohibit shrinking or growing
        Dimension prefSize = getPreferredSize();
        // Equal minimum and maximum sizes keep the GroupLayout rows from stretching or shrinking
        // when the window is resized.
        setMinimumSize(prefSize);
        setMaximumSize(prefSize);
    }


    /*
     * Creates the display components, gives frequency and bandwidth
     * the UNINIT_FIELD_VALUE text, and fills the rest from the calculator.
     */
    private void initComponents() {

        // Labels for rows whose colors change with the calculation type are kept as fields; the
        // other row labels are made in populateRows.
        bandwidthLabel = new JLabel("Bandwidth (frequency)");
        velocityBwLabel = new JLabel("Bandwidth (velocity)");
        timeNetLabel = new JLabel("Time on Source");
        timeGrossLabel = new JLabel("Total Time");
        noiseLabel = new JLabel("RMS Noise (units / beam)");
        brightTempLabel = new JLabel("  RMS Brightness Temperature");

        antennaInput = new JFormattedTextField(NumberFormat.getIntegerInstance());
        // All decimal inputs share the one static formatter; its 50 fraction digits keep a typed
        // value like 1.23456789 from being rounded when it is committed.
        frequencyValueInput = new JFormattedTextField(DECIMAL_FORMATTER);
        bandwidthValueInput = new JFormattedTextField(DECIMAL_FORMATTER);
        velocityBwValueInput = new JFormattedTextField(DECIMAL_FORMATTER);

        // inputs the user must fill in first
        frequencyValueInput.setText(UNINIT_FIELD_VALUE);
        bandwidthValueInput.setText(UNINIT_FIELD_VALUE);
        velocityBwValueInput.setText(UNINIT_FIELD_VALUE);
        // Both flags start false, so userInitIsDone is false and the receiver and hydrogen
        // displays stay in their not-yet-known state.
        frequencyValueInit = false;
        bandwidthValueInit = false;

        // The combo boxes show each enum constant's toString; the listener casts the selected item
        // back to the enum to get its calculator value.
        elevationChooser = new JComboBox<Elevation>(Elevation.values());
        weatherChooser = new JComboBox<Season>(Season.values());

        frequencyUnitsChooser = new JComboBox<String>(FREQ_UNITS_SYMBOLS);
        // Both frequency choosers use FREQ_UNITS_SYMBOLS, and adjust(Frequency) limits units to Hz
        // through GHz, so a symbol selected by software is always one of these items.
        bandwidthUnitsChooser = new JComboBox<String>(FREQ_UNITS_SYMBOLS);
        velocityBwUnitsChooser = new JComboBox<String>(VELO_UNITS_SYMBOLS);
        frequencyUnitsChooser.setSelectedItem("GHz");  // default units
        bandwidthUnitsChooser.setSelectedItem("MHz");
        velocityBwUnitsChooser.setSelectedItem("km/s");

        receiverDisplay = new JLabel();
        receiverButtonLow = new JRadioButton(" Low ");
        receiverButtonHigh = new JRadioButton(" High ");
        receiverButtonPanel = new JPanel();
        receiverButtonGroup = new ButtonGroup();
        receiverButtonGroup.add(receiverButtonLow);
        receiverButtonGroup.add(receiverButtonHigh);
        receiverButtonLow.setActionCommand("L");
        receiverButtonHigh.setActionCommand("H");

        digitizerButtonAuto = new JRadioButton("Automatic");
        digitizerButton3Bit = new JRadioButton("3 Bit");
        digitizerButton8Bit = new JRadioButton("8 Bit");
        digitizerButtonPanel = new JPanel();
        digitizerButtonGroup = new ButtonGroup();
        digitizerButtonGroup.add(digitizerButtonAuto);
        digitizerButtonGroup.add(digitizerButton3Bit);
        digitizerButtonGroup.add(digitizerButton8Bit);
        digitizerButtonAuto.setActionCommand("A");
        digitizerButton3Bit.setActionCommand("3");
        digitizerButton8Bit.setActionCommand("8");

        arrayButtonA = new JRadioButton("A");
        arrayButtonB = new JRadioButton("B");
        arrayButtonC = new JRadioButton("C");
        arrayButtonD = new JRadioButton("D");
        arrayButtonPanel = new JPanel();
        arrayButtonGroup = new ButtonGroup();
        arrayButtonGroup.add(arrayButtonA);
        arrayButtonGroup.add(arrayButtonB);
        arrayButtonGroup.add(arrayButtonC);
        arrayButtonGroup.add(arrayButtonD);
        arrayButtonA.setActionCommand("A");
        arrayButtonB.setActionCommand("B");
        arrayButtonC.setActionCommand("C");
        arrayButtonD.setActionCommand("D");

        polarButton1 = new JRadioButton("Single");
        polarButton2 = new JRadioButton("Dual");
        polarButtonPanel = new JPanel();
        polarButtonGroup = new ButtonGroup();
        polarButtonGroup.add(polarButton1);
        polarButtonGroup.add(polarButton2);
        polarButton1.setActionCommand("1");
        polarButton2.setActionCommand("2");

        weightButtonNatural = new JRadioButton("Natural");
        weightButtonRobust = new JRadioButton("Robust");
        weightButtonPanel = new JPanel();
        weightButtonGroup = new ButtonGroup();
        weightButtonGroup.add(weightButtonNatural);
        weightButtonGroup.add(weightButtonRobust);
        weightButtonNatural.setActionCommand("Natural");
        weightButtonRobust.setActionCommand("Robust");

        timeNetInput = new JTextField();
        timeGrossInput = new JTextField();

        noiseValueInput = new JFormattedTextField(DECIMAL_FORMATTER);
        noiseUnitsChooser = new JComboBox<String>(FLUX_UNITS_SYMBOLS);

        brightTempValueInput = new JFormattedTextField(DECIMAL_FORMATTER);
        brightTempUnitsChooser = new JComboBox<String>(TEMP_UNITS_SYMBOLS);

        hydrogenLabel = new JLabel("RMS H I Column Density");
        hydrogenUnitsLabel = new JLabel("atoms/cm^2");
        hydrogenPanel = new JPanel();
        hydrogenValueDisplay = new JLabel();


        calcButtonBandwidth = new JRadioButton("BW");
        calcButtonTime = new JRadioButton("Time");
        calcButtonNoise = new JRadioButton("Noise / Tb");

        // CalcTypeListener turns the action command back into a CalcType with valueOf, so each
        // command must be exactly the enum constant's name.
        calcButtonBandwidth.setActionCommand(EvlaExposureCalculator.CalcType.BAND_WIDTH.toString());
        calcButtonTime.setActionCommand(EvlaExposureCalculator.CalcType.TIME_ON_SOURCE.toString());
        calcButtonNoise.setActionCommand(EvlaExposureCalculator.CalcType.NOISE.toString());

        calcButtonGroup = new ButtonGroup();
        calcButtonGroup.add(calcButtonBandwidth);
        calcButtonGroup.add(calcButtonTime);
        calcButtonGroup.add(calcButtonNoise);
        calcButtonPanel = new JPanel();

        // formatting
        foregroundNormal = noiseValueInput.getForeground();
        backgroundNormal = noiseValueInput.getBackground();
        normalFont = noiseValueInput.getFont();
        // The bold variant is applied to calculated fields by disableInput.
        boldFont = normalFont.deriveFont(Font.BOLD);


        // bring the calculator, and display components, to life.

        updateAllComponents();
    }


    /*
     * Before calling layoutComponents(), the base-class constructor and
     * initComponents() must be called.
     * <p>
     * Sets colors and alignments, lays out the button panels,
     * then calls populateRows() to add displays to rows and add rows to the layout.
     */
    private void layoutComponents() {

        // set label foregrounds
        bandwidthLabel.setForeground(foregroundLabel);
        velocityBwLabel.setForeground(foregroundLabel);
        timeNetLabel.setForeground(foregroundLabel);
        timeGrossLabel.setForeground(foregroundLabel);
        noiseLabel.setForeground(foregroundLabel);
        brightTempLabel.setForeground(foregroundLabel);


        // text field alignments
        antennaInput.setHorizontalAlignment(SwingConstants.RIGHT);
        brightTempValueInput.setHorizontalAlignment(SwingConstants.RIGHT);
        frequencyValueInput.setHorizontalAlignment(SwingConstants.RIGHT);
        bandwidthValueInput.setHorizontalAlignment(SwingConstants.RIGHT);
        velocityBwValueInput.setHorizontalAlignment(SwingConstants.RIGHT);
        timeNetInput.setHorizontalAlignment(SwingConstants.RIGHT);
        timeGrossInput.setHorizontalAlignment(SwingConstants.RIGHT);
        noiseValueInput.setHorizontalAlignment(SwingConstants.RIGHT);
        hydrogenValueDisplay.setHorizontalAlignment(SwingConstants.RIGHT);

        // colorize combo boxes
        elevationChooser.setBackground(backgroundNormal);
        weatherChooser.setBackground(backgroundNormal);

        /*
         * The units combo boxes of calculated values get renderers that keep
         * the calculated-value colors while the combo box is disabled.
         */
        bandwidthUnitsChooser.setRenderer(new ComboRenderer<String>(bandwidthUnitsChooser));
        // Each renderer is bound to its own combo box, because it checks that box's enabled state
        // when drawing the selected item.
        velocityBwUnitsChooser.setRenderer(new ComboRenderer<String>(velocityBwUnitsChooser));
        noiseUnitsChooser.setRenderer(new ComboRenderer<String>(noiseUnitsChooser));
        brightTempUnitsChooser.setRenderer(new ComboRenderer<String>(brightTempUnitsChooser));

        // The renderers ignore color changes while their combo box is disabled, but all units
        // choosers are still enabled at this point, so this background does take effect.
        frequencyUnitsChooser.setBackground(backgroundNormal);
        bandwidthUnitsChooser.setBackground(backgroundNormal);
        velocityBwUnitsChooser.setBackground(backgroundNormal);
        noiseUnitsChooser.setBackground(backgroundNormal);
        brightTempUnitsChooser.setBackground(backgroundNormal);


        // set up button panels
        layoutArrayButtonPanel();
        layoutReceiverButtonPanel();
        layoutDigitizerButtonPanel();
        layoutPolarButtonPanel();
        layoutWeightButtonPanel();
        layoutCalcButtonPanel();
        layoutHydrogenPanel();

        // The rows must be filled before makeGroupLayout reads them to build the column and row
        // groups.
        populateRows();
        setLayout(makeGroupLayout());  // put rows in the layout
    }


    // called in layoutComponents()
    private void layoutArrayButtonPanel() {
        // set radio button's labels' foregrounds
        arrayButtonA.setOpaque(false);
        arrayButtonB.setOpaque(false);
        arrayButtonC.setOpaque(false);
        arrayButtonD.setOpaque(false);
        arrayButtonA.setForeground(foregroundLabel);
        arrayButtonB.setForeground(foregroundLabel);
        arrayButtonC.setForeground(foregroundLabel);
        arrayButtonD.setForeground(foregroundLabel);

        arrayButtonPanel.setOpaque(false);
        arrayButtonPanel.setLayout(new BoxLayout(arrayButtonPanel, BoxLayout.LINE_AXIS));
        // The border uses the text field background color, so each button group appears as a
        // framed box matching the input fields.
        arrayButtonPanel.setBorder(BorderFactory.createLineBorder(backgroundNormal));

        // Glue on both ends centers the buttons, and the 10-pixel struts fix the gaps between
        // them.
        arrayButtonPanel.add(Box.createHorizontalGlue());
        arrayButtonPanel.add(arrayButtonA);
        arrayButtonPanel.add(Box.createHorizontalStrut(10));
        arrayButtonPanel.add(arrayButtonB);
        arrayButtonPanel.add(Box.createHorizontalStrut(10));
        arrayButtonPanel.add(arrayButtonC);
        arrayButtonPanel.add(Box.createHorizontalStrut(10));
        arrayButtonPanel.add(arrayButtonD);
        arrayButtonPanel.add(Box.createHorizontalGlue());
    }


    // similar to layoutArrayButtonPanel, but for the receiver bands.
    // updateReceiverComponents changes the panel contents.
    private void layoutReceiverButtonPanel() {
        // set radio button's labels' foregrounds
        receiverDisplay.setOpaque(false);
        receiverButtonLow.setOpaque(false);
        receiverButtonHigh.setOpaque(false);
        receiverDisplay.setForeground(foregroundLabel);
        receiverButtonLow.setForeground(foregroundLabel);
        receiverButtonHigh.setForeground(foregroundLabel);

        // same border as arrayButtonPanel and at least its size
        receiverButtonPanel.setOpaque(false);
        receiverButtonPanel.setLayout(new BoxLayout(receiverButtonPanel, BoxLayout.LINE_AXIS));
        receiverButtonPanel.setBorder(BorderFactory.createLineBorder(backgroundNormal));
        // Keeps the panel from collapsing when it holds only the short receiverDisplay label
        // instead of the two buttons.
        receiverButtonPanel.setMinimumSize(arrayButtonPanel.getPreferredSize());

        // The panel starts with buttons; updateReceiverComponents swaps in the label once the
        // frequency points to a single band.
        useReceiverButtons();
    }


    // panel contains buttons to pick receiver band
    private void useReceiverButtons() {
        // Clearing first lets the same panel switch between its two contents; the leading glue
        // right-aligns the buttons.
        receiverButtonPanel.removeAll();
        receiverButtonPanel.add(Box.createHorizontalGlue());
        receiverButtonPanel.add(receiverButtonLow);
        receiverButtonPanel.add(Box.createHorizontalStrut(10));
        receiverButtonPanel.add(receiverButtonHigh);
        receiverButtonPanel.repaint();
        // Lets updateReceiverComponents swap the panel contents only when the kind of content
        // actually has to change.
        receiverPanelIsUsingButtons = true;
    }


    // panel label indicates the receiver band that the frequency sits under
    private void useReceiverLabel() {
        // A single glue before the label pushes it to the right edge, matching the right-aligned
        // text fields above and below.
        receiverButtonPanel.removeAll();
        receiverButtonPanel.add(Box.createHorizontalGlue());
        receiverButtonPanel.add(receiverDisplay);
        receiverButtonPanel.repaint();
        receiverPanelIsUsingButtons = false;
    }


    // called in layoutComponents()
    private void layoutDigitizerButtonPanel() {
        // show radio button's labels
        digitizerButtonAuto.setOpaque(false);
        digitizerButton3Bit.setOpaque(false);
        digitizerButton8Bit.setOpaque(false);
        digitizerButtonAuto.setForeground(foregroundLabel);
        digitizerButton3Bit.setForeground(foregroundLabel);
        digitizerButton8Bit.setForeground(foregroundLabel);

        digitizerButtonPanel.setOpaque(false);
        digitizerButtonPanel.setLayout(new BoxLayout(digitizerButtonPanel, BoxLayout.LINE_AXIS));
        digitizerButtonPanel.setBorder(BorderFactory.createLineBorder(backgroundNormal));

        digitizerButtonPanel.add(Box.createHorizontalGlue());
        digitizerButtonPanel.add(digitizerButtonAuto);
        digitizerButtonPanel.add(Box.createHorizontalStrut(10));
        digitizerButtonPanel.add(digitizerButton3Bit);
        digitizerButtonPanel.add(Box.createHorizontalStrut(10));
        digitizerButtonPanel.add(digitizerButton8Bit);
        digitizerButtonPanel.add(Box.createHorizontalGlue());
    }


    // called in layoutComponents()
    private void layoutPolarButtonPanel() {

        // show radio button's labels
        polarButton1.setOpaque(false);
        polarButton2.setOpaque(false);

        // same sizes as the weighting buttons
        polarButton1.setPreferredSize(weightButtonNatural.getPreferredSize());
        polarButton2.setPreferredSize(weightButtonRobust.getPreferredSize());
        polarButton1.setForeground(foregroundLabel);
        polarButton2.setForeground(foregroundLabel);

        polarButtonPanel.setOpaque(false);
        polarButtonPanel.setLayout(new BoxLayout(polarButtonPanel, BoxLayout.LINE_AXIS));
        polarButtonPanel.setBorder(BorderFactory.createLineBorder(backgroundNormal));

        // Glue between and around the buttons spreads them evenly across the box instead of using
        // the fixed struts of the array panel.
        polarButtonPanel.add(Box.createHorizontalGlue());
        polarButtonPanel.add(polarButton1);
        polarButtonPanel.add(Box.createHorizontalGlue());
        polarButtonPanel.add(polarButton2);
        polarButtonPanel.add(Box.createHorizontalGlue());
    }


    // called in layoutComponents()
    private void layoutWeightButtonPanel() {
        // show radio buttons's labels
        weightButtonNatural.setOpaque(false);
        weightButtonRobust.setOpaque(false);
        weightButtonNatural.setForeground(foregroundLabel);
        weightButtonRobust.setForeground(foregroundLabel);

        weightButtonPanel.setOpaque(false);
        weightButtonPanel.setLayout(new BoxLayout(weightButtonPanel, BoxLayout.LINE_AXIS));
        weightButtonPanel.setBorder(BorderFactory.createLineBorder(backgroundNormal));

        weightButtonPanel.add(Box.createHorizontalGlue());
        weightButtonPanel.add(weightButtonNatural);
        weightButtonPanel.add(Box.createHorizontalGlue());
        weightButtonPanel.add(weightButtonRobust);
        weightButtonPanel.add(Box.createHorizontalGlue());
    }


    // similar to layoutReceiverButtonPanel
    private void layoutHydrogenPanel() {
        // show hydrogen's value
        hydrogenValueDisplay.setOpaque(false);

        hydrogenPanel.setOpaque(false);
        hydrogenPanel.setLayout(new BoxLayout(hydrogenPanel, BoxLayout.LINE_AXIS));
        hydrogenPanel.add(Box.createHorizontalGlue());
        hydrogenPanel.add(hydrogenValueDisplay);
        // Same reason as the receiver panel: the box keeps the array panel's width while it shows
        // the short "not applicable" text.
        hydrogenPanel.setMinimumSize(arrayButtonPanel.getPreferredSize());
        // Sets the initial text, colors and border; before user input this gives the "not
        // applicable" state.
        updateHydrogenComponents();
    }


    // called in layoutComponents()
    private void layoutCalcButtonPanel() {
        // show radio button's labels
        calcButtonBandwidth.setOpaque(false);
        calcButtonTime.setOpaque(false);
        calcButtonNoise.setOpaque(false);
        calcButtonBandwidth.setForeground(foregroundLabel);
        calcButtonTime.setForeground(foregroundLabel);
        calcButtonNoise.setForeground(foregroundLabel);

        // The panel keeps its default layout, so the three buttons flow left to right in the order
        // Time, BW, Noise, regardless of the order they were created in.
        calcButtonPanel.setOpaque(false); // background should be exposed
        calcButtonPanel.add(calcButtonTime);
        calcButtonPanel.add(calcButtonBandwidth);
        calcButtonPanel.add(calcButtonNoise);
    }


    /*
     * For each row in the interface, provide components to occupy the three columns.
     */
    private ArrayList<DisplayRow> rows;

    // called in layoutComponents()
    private void populateRows() {

        // Each DisplayRow becomes one horizontal line of the layout, in the order added; the value
        // and units components are shared with the rest of the class, while most label and filler
        // JLabels are made here.
        rows = new ArrayList<DisplayRow>();
        // Empty rows at the top and bottom act as padding between the form and the panel edges.
        rows.add(new DisplayRow(
                     new JLabel(), new JLabel(), new JLabel()));  // blank top glue row

        rows.add(new DisplayRow("Array Configuration",
                                arrayButtonPanel,
                                new JLabel()));

        rows.add(new DisplayRow("Number of Antennas",
                                antennaInput,
                                new JLabel()));

        rows.add(new DisplayRow("Number of Polarizations",
                                polarButtonPanel,
                                new JLabel()));

        rows.add(new DisplayRow("Type of Weighting",
                                weightButtonPanel,
                                new JLabel()));

        rows.add(new DisplayRow("Frequency",
                                frequencyValueInput,
                                frequencyUnitsChooser));

        rows.add(new DisplayRow("Receiver Band",
                                receiverButtonPanel,
                                new JLabel()));

        rows.add(new DisplayRow("Digital Samplers",
                                digitizerButtonPanel,
                                new JLabel()));

        rows.add(new DisplayRow("Elevation",
                                elevationChooser,
                                new JLabel()));

        rows.add(new DisplayRow("Average Weather",
                                weatherChooser,
                                new JLabel()));

        rows.add(new DisplayRow("CALCULATION TYPE",
                                calcButtonPanel,
                                new JLabel()));

        // Rows for the time, bandwidth, noise, temperature and hydrogen values take their labels
        // from fields, because CalcTypeListener and updateHydrogenComponents recolor those labels
        // later.
        rows.add(new DisplayRow(timeNetLabel,
                                timeNetInput,
                                new JLabel()));

        rows.add(new DisplayRow(timeGrossLabel,
                                timeGrossInput,
                                new JLabel()));

        rows.add(new DisplayRow(bandwidthLabel,
                                bandwidthValueInput,
                                bandwidthUnitsChooser));

        rows.add(new DisplayRow(velocityBwLabel,
                                velocityBwValueInput,
                                velocityBwUnitsChooser));


        rows.add(new DisplayRow(noiseLabel,
                                noiseValueInput,
                                noiseUnitsChooser));

        rows.add(new DisplayRow(brightTempLabel,
                                brightTempValueInput,
                                brightTempUnitsChooser));


        // The hydrogen row uses a label for its units, because this value is only displayed and
        // never entered.
        rows.add(new DisplayRow(hydrogenLabel,
                                hydrogenPanel,
                                hydrogenUnitsLabel));

        rows.add(new DisplayRow(new JLabel(),
                                new JLabel(),
                                new JLabel()));  // blank bottom glue row
    }


    // returns a full vertically and horizontally aligned set of components
    private GroupLayout makeGroupLayout() {
        // The layout has four columns (label, value, units and a glue column), and each DisplayRow
        // is one vertical step.
        GroupLayout layout = new GroupLayout(this);
        // Automatic gaps give standard spacing between neighboring rows and columns without
        // explicit gap calls.
        layout.setAutoCreateGaps(true);

        /*
         * Grab a sequence of glue for the right side.
         */
        int rowCount = rows.size();
        List<Component> glueCol;
        glueCol = new ArrayList<Component>();
        Component c;
        // Each row gets its own glue component, because a component may belong to only one row
        // group of the vertical axis.
        for (int r = 0; r < rowCount; r++) {
            c = Box.createHorizontalGlue();
            glueCol.add(c);
        }


        GroupLayout.SequentialGroup hGrp = layout.createSequentialGroup();

        // Labels and values are right-aligned, so labels meet their inputs at a common edge; units
        // are left-aligned against the value column.
        GroupLayout.ParallelGroup labelGroup = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
        GroupLayout.ParallelGroup valueGroup = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
        GroupLayout.ParallelGroup unitsGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup glueGroup  = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);

        // add rows to label, value and units columns
        for (DisplayRow row: rows) {
            labelGroup.addComponent(row.label);
            valueGroup.addComponent(row.value);
            unitsGroup.addComponent(row.units);
        }

        // add glue to right column
        for (Component g: glueCol) {
            glueGroup.addComponent(g);
        }


        // The horizontal axis places the columns side by side in this order; every component
        // appears in exactly one column group.
        hGrp.addGroup(labelGroup).addGroup(valueGroup).addGroup(unitsGroup).addGroup(glueGroup);
        layout.setHorizontalGroup(hGrp);

        GroupLayout.SequentialGroup vGrp = layout.createSequentialGroup();
        // Each row is a center-aligned parallel group, so a label lines up vertically with a
        // taller button panel beside it.
        for (int r = 0; r < rowCount; r++) {
            DisplayRow row = rows.get(r);
            GroupLayout.ParallelGroup rowGroup = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
            rowGroup.addComponent(row.label)
            .addComponent(row.value)
            .addComponent(row.units)
            .addComponent(glueCol.get(r));
            vGrp.addGroup(rowGroup);
        }
        layout.setVerticalGroup(vGrp);


        return layout;
    }


    /*
     * These are basic holding pens for the rows' cell data.
     */
    private class DisplayRow {
        /**
         * Any of the three cells may be a blank JLabel placeholder; GroupLayout still needs a
         * component in every column.
         */
        Component label;
        Component value;
        Component units;

        DisplayRow(Component label, Component value, Component units) {
            this.label = label;
            this.value = value;
            this.units = units;
        }

        /**
         * A row built from text gets a new label in the light foreground color; its color is never
         * changed later.
         */
        DisplayRow(String labelText, Component value, Component units) {
            this.label = new JLabel(labelText);
            label.setForeground(foregroundLabel);
            this.value = value;
            this.units = units;
        }

    }

    //------------------------------------------------------------------

    private void enableInput(JTextField component) {
        // Undoes every change disableInput makes to a text field, including focusability, so
        // tabbing reaches the field again.
        component.setEditable(true);
        component.setBackground(backgroundNormal);
        component.setForeground(foregroundNormal);
        component.setFont(normalFont);
        component.setFocusable(true);
    }

    private void disableInput(JTextField component) {
        // Read-only and unfocusable, so the user cannot tab into a calculated field, and focusLost
        // never sends its displayed value back to the calculator.
        component.setEditable(false);
        component.setBackground(backgroundCalc);
        component.setForeground(foregroundCalc);
        component.setFont(boldFont);
        component.setFocusable(false);
    }

    private void enableInput(JComboBox<?> component) {
        // Combo boxes are only enabled or disabled; ComboRenderer supplies the calculated-value
        // colors when they are disabled.
        component.setEnabled(true);
    }

    private void disableInput(JComboBox<?> component) {
        component.setEnabled(false);
    }


    //------------------------------------------------------------------



    // updates everything in the GUI
    private void updateAllComponents() {
        // Refreshes every input and output from the calculator; it runs once in initComponents and
        // again in tryToUnlockFields once both required values exist.
        updateArrayConfigurationComponents();
        updateAntennaComponents();
        updatePolarizationComponents();
        updateWeightingComponents();
        updateCenterFreqComponents();
        updateReceiverComponents();
        updateSamplerComponents();
        updateElevationComponents();
        updateWeatherComponents();
        updateCalcButtons();
        updateTimeComponents();
        updateFrequencyBandwidthComponents();
        updateVelocityBandwidthComponents();
        updateNoiseComponents();
        updateBrightnessTempComponents();
        updateHydrogenComponents();
    }


    /**
     * ValueListener ignores item and text events while this is true, so components changed by
     * software do not feed their new values back into the calculator. CalcTypeListener does not
     * check it.
     */
    private boolean softwareInitiatedComponentUpdate = false;

    private void updateArrayConfigurationComponents() {
        // Exactly one button is selected only if the historical code is one of A to D; the
        // ButtonGroup keeps the other three off.
        softwareInitiatedComponentUpdate = true;
        String cfg = calculator.getArrayConfiguration().getHistoricalCode();
        arrayButtonA.setSelected(cfg.equals("A"));
        arrayButtonB.setSelected(cfg.equals("B"));
        arrayButtonC.setSelected(cfg.equals("C"));
        arrayButtonD.setSelected(cfg.equals("D"));
        softwareInitiatedComponentUpdate = false;
    }


    private void updateAntennaComponents() {
        softwareInitiatedComponentUpdate = true;
        // Sets the field's committed value, which the integer formatter renders as text.
        antennaInput.setValue(calculator.getNumberOfAntennas());
        softwareInitiatedComponentUpdate = false;
    }


    private void updatePolarizationComponents() {
        softwareInitiatedComponentUpdate = true;
        // A count other than 1 or 2 leaves both buttons unselected.
        int polarCount = calculator.getNumberOfPolarizations();
        polarButton1.setSelected(polarCount == 1);
        polarButton2.setSelected(polarCount == 2);
        softwareInitiatedComponentUpdate = false;
    }


    private void updateWeightingComponents() {
        softwareInitiatedComponentUpdate = true;
        // Robust and natural weighting are opposite choices, so one boolean selects one button.
        boolean isRobust = calculator.getRobustWeighting();
        weightButtonNatural.setSelected(!isRobust);
        weightButtonRobust.setSelected(isRobust);
        softwareInitiatedComponentUpdate = false;
    }


    /*
     * If only one receiver band contains the frequency, the panel shows that
     * band as a label.  If two bands contain it, the panel shows low and high
     * buttons so the user can pick one.
     */
    private void updateReceiverComponents() {
        // Returns before initialization, because the receiver band depends on the frequency and
        // bandwidth the user has not yet given; the method does not set
        // softwareInitiatedComponentUpdate itself, but updateCalculatedValues calls it while that
        // flag is set.
        if (!userInitIsDone()) {return;}

        // Looks up the band under both settings of the higher-band switch and then restores the
        // original setting, so the calculator's choice is unchanged afterward; the restore must
        // come before any further calculator reads.
        boolean cachedValue = calculator.isUsingHigherReceiverBand();
        ReceiverBand rb1 = calculator.getReceiverBand();
        calculator.useHigherReceiverBand(!cachedValue);
        ReceiverBand rb2 = calculator.getReceiverBand();
        calculator.useHigherReceiverBand(cachedValue);

        // If both settings give the same band, only one receiver covers the frequency, so the
        // panel shows a plain label and no choice.
        if (rb1.equals(rb2)) {
            if (receiverPanelIsUsingButtons) {useReceiverLabel();}
            receiverDisplay.setText(rb1.getDisplayName() + " ");
            receiverButtonPanel.setToolTipText(makeToolTip(rb1));
            // A single band is still returned for a frequency that its widest range does not hold;
            // the user is then told which band comes closest.
            if (! rb1.getWidestRange().contains(calculator.getCenterFrequency())) {
                tellUserNoSuchBand(rb1);
            } // if
        }

        // different receiver for both extremes => two buttons
        else {
            // Two different bands mean the frequency lies in an overlap, so the user gets Low and
            // High buttons.
            if (! receiverPanelIsUsingButtons) {useReceiverButtons();}

            // rb1 came from the cached setting and rb2 from its opposite. For example, with
            // cachedValue true, rb1 is the higher band and rb2 the lower one, so the two are
            // swapped here to fill the Low and High buttons.
            ReceiverBand rbLow = cachedValue ? rb2 : rb1;
            ReceiverBand rbHigh = cachedValue ? rb1 : rb2;
            receiverButtonLow.setText(rbLow.getDisplayName() );
            receiverButtonHigh.setText(rbHigh.getDisplayName() );
            // The selected button mirrors the calculator's current higher-band setting.
            receiverButtonLow.setSelected(! cachedValue);
            receiverButtonHigh.setSelected(cachedValue);
            receiverButtonPanel.setToolTipText("Two receivers contain your frequency.");
            receiverButtonLow.setToolTipText(makeToolTip(rbLow));
            receiverButtonHigh.setToolTipText(makeToolTip(rbHigh));
            // If Q is the higher band, the alternative is Ka.
            if (rbHigh.equals(ReceiverBand.EVLA_Q)) {
                // Only the Q/Ka overlap produces a band recommendation here; other overlaps show
                // the buttons without a message.
                tellUserWhichBandIsBetter(ReceiverBand.EVLA_Q, ReceiverBand.EVLA_Ka);
            }
        }

    }


    private void updateSamplerComponents() {
        softwareInitiatedComponentUpdate = true;
        // Each of the three buttons matches one DigitalSamplerChoice, and exactly one is selected.
        EvlaExposureCalculator.DigitalSamplerChoice sampler =  calculator.getDigitalSamplerChoice();
        digitizerButtonAuto.setSelected(sampler.equals(EvlaExposureCalculator.DigitalSamplerChoice.AUTOMATIC));
        digitizerButton3Bit.setSelected(sampler.equals(EvlaExposureCalculator.DigitalSamplerChoice.THREE_BIT));
        digitizerButton8Bit.setSelected(sampler.equals(EvlaExposureCalculator.DigitalSamplerChoice.EIGHT_BIT));
        softwareInitiatedComponentUpdate = false;
    }


    // switches to nearest enum
    private void updateElevationComponents() {
        softwareInitiatedComponentUpdate = true;
        // The calculator may hold any elevation, so the chooser shows the nearest of the four
        // offered ranges; see Elevation.getClosest for the cut points.
        Elevation closestEnum = Elevation.getClosest(calculator.getElevation());
        elevationChooser.setSelectedItem(closestEnum);
        softwareInitiatedComponentUpdate = false;
    }


    // switches to nearest enum
    private void updateWeatherComponents() {
        softwareInitiatedComponentUpdate = true;
        // The calculator's zenith opacity is mapped to the season whose opacity is nearest; see
        // Season.getClosest.
        Season closestEnum = Season.getClosest(calculator.getZenithOpacityAt22GHz());
        weatherChooser.setSelectedItem(closestEnum);
        softwareInitiatedComponentUpdate = false;
    }


    private void updateCenterFreqComponents() {
        // Does nothing until a frequency has been entered, so UNINIT_FIELD_VALUE stays in the
        // field; the units are set before the value so both match the calculator.
        if (frequencyValueInit) {
            softwareInitiatedComponentUpdate = true;
            Frequency f = calculator.getCenterFrequency();
            frequencyUnitsChooser.setSelectedItem(f.getUnits().getSymbol());
            frequencyValueInput.setValue(f.getValue());
            softwareInitiatedComponentUpdate = false;
        }
    }


    private void updateFrequencyBandwidthComponents() {
        // Guarded by bandwidthValueInit like the center frequency; adjust may keep the user's own
        // entry unchanged or reformat a computed value.
        if (bandwidthValueInit) {
            softwareInitiatedComponentUpdate = true;
            Frequency f = adjust(calculator.getBandwidth());
            bandwidthUnitsChooser.setSelectedItem(f.getUnits().getSymbol());
            bandwidthValueInput.setValue(f.getValue());
            softwareInitiatedComponentUpdate = false;
        }
    }


    private void updateVelocityBandwidthComponents() {
        // The velocity bandwidth is shown alongside the frequency bandwidth; both come from the
        // calculator and are guarded by the same flag.
        if (bandwidthValueInit) {
            softwareInitiatedComponentUpdate = true;
            LinearVelocity v = adjust(calculator.getVelocityBandwidth());
            velocityBwUnitsChooser.setSelectedItem(v.getUnits().getSymbol());
            velocityBwValueInput.setValue(v.getValue());
            softwareInitiatedComponentUpdate = false;
        }
    }


    private void updateTimeComponents() {
        // Both time fields are refreshed together, because the calculator derives total time from
        // time on source through its overhead factor.
        softwareInitiatedComponentUpdate = true;
        TimeDuration td = calculator.getTimeOnSource();
        // adjust picks between an h:m:s form and a value with a unit symbol; see
        // adjust(TimeDuration).
        timeNetInput.setText(adjust(td));
        td = calculator.getTimeTotal();
        timeGrossInput.setText(adjust(td));
        softwareInitiatedComponentUpdate = false;
    }


    private void updateNoiseComponents() {
        softwareInitiatedComponentUpdate = true;
        // The value and units are taken after adjust, which only reformats when noise is
        // calculated or the user last typed a temperature.
        FluxDensity fd = adjust(calculator.getRmsNoise());
        noiseValueInput.setValue(fd.getValue());
        noiseUnitsChooser.setSelectedItem(fd.getUnits().getSymbol());
        softwareInitiatedComponentUpdate = false;
    }


    private void updateBrightnessTempComponents() {
        softwareInitiatedComponentUpdate = true;
        // adjust(Temperature) always reformats, so the temperature display follows the millikelvin
        // and kelvin rule even when the user typed it.
        Temperature bt = adjust(calculator.getBrightnessTemperature());
        brightTempValueInput.setValue(bt.getValue());
        brightTempUnitsChooser.setSelectedItem(bt.getUnits().getSymbol());
        softwareInitiatedComponentUpdate = false;
    }


    private void updateHydrogenComponents() {
        // When the column density applies, the row is styled like an output; otherwise it is
        // greyed to the normal field foreground and shows "not applicable".
        if (displayHydrogenColumnDensity() ) {
            hydrogenLabel.setForeground(foregroundLabel);
            hydrogenValueDisplay.setForeground(foregroundLabel);
            hydrogenUnitsLabel.setForeground(foregroundLabel);
            hydrogenPanel.setBorder(BorderFactory.createLineBorder(backgroundNormal));
            // Rounded to five significant digits with MathUtil instead of this class's adjust,
            // since the value is shown as plain text in a label.
            BigDecimal v = MathUtil.setSignificantDigits(calculator.getHydrogenColumnDensity(), 5);
            hydrogenValueDisplay.setText(v.toString() + " ");
        }
        else {
            hydrogenLabel.setForeground(foregroundNormal);
            hydrogenValueDisplay.setForeground(foregroundNormal);
            hydrogenUnitsLabel.setForeground(foregroundNormal);
            // An empty border drops the frame, so the greyed row does not look like an output.
            hydrogenPanel.setBorder(BorderFactory.createEmptyBorder());
            hydrogenValueDisplay.setText("not applicable ");
        }
    }


    private boolean displayHydrogenColumnDensity() {
        // Needs initialization, the L receiver band, and a frequency range whose center lies below
        // HI_DISPLAY_THRESHOLD; if any fails, the hydrogen row shows "not applicable".
        return userInitIsDone() &&
               calculator.getReceiverBand().equals(ReceiverBand.EVLA_L) &&
               calculator.getFrequencyRange().getCenterFrequency().compareTo(HI_DISPLAY_THRESHOLD) < 0;
    }


    private void updateCalcButtons() {

        // Selecting a different calc button here would still fire CalcTypeListener, which does not
        // check the flag; reselecting the current button fires nothing.
        softwareInitiatedComponentUpdate = true;
        EvlaExposureCalculator.CalcType calcType = calculator.getCalcType();

        calcButtonBandwidth.setSelected(calcType.equals(EvlaExposureCalculator.CalcType.BAND_WIDTH));
        calcButtonTime.setSelected(calcType.equals(EvlaExposureCalculator.CalcType.TIME_ON_SOURCE));
        calcButtonNoise.setSelected(calcType.equals(EvlaExposureCalculator.CalcType.NOISE));
        softwareInitiatedComponentUpdate = false;


    }


    private void updateCalculatorAntennaCount(String countText) {
        try {
            // Parses the raw field text instead of the formatted value, so text such as "2.5" or
            // "abc" reaches the NumberFormatException branch.
            int newCount = Integer.parseInt(countText);

            // Counts of 2 or more are accepted. Above 27 the value is still used, with a warning;
            // for example 30 is stored and the user is told a subarray holds at most 27.
            if (newCount > 1) {
                calculator.setNumberOfAntennas(newCount);
                if (newCount > 27) {
                    tellUserTooManyAntennas();
                }
            }
            else {
                // The field is restored before the message is built, because
                // tellUserTooFewAntennas quotes the field text, which must be the previous count
                // and not the rejected one.
                updateAntennaComponents(); // resends previous value
                tellUserTooFewAntennas();
            } // else

        } // try

        catch (NumberFormatException ex) {
            // Only a message is built here; the calculator keeps its previous antenna count.
            tellUserBadAntennaNumber(countText);
        } // catch

    }


    private void updateCalculatorCenterFreq(String freqText) {
        // Only a positive decimal is accepted; the units come from the chooser at the moment of
        // entry.
        if (decimalInputIsValid(freqText)) {
            FrequencyUnits units = FrequencyUnits.fromString(frequencyUnitsChooser.getSelectedItem().toString());
            calculator.setCenterFrequency(new Frequency(freqText, units));
            if (! frequencyValueInit) {
                frequencyValueInit = true;
                // The first valid frequency may complete initialization, or else enables the
                // frequency units and moves focus to the bandwidth field.
                tryToUnlockFields();
            }
        }
        else {
            // Before initialization this leaves the field as typed, because
            // updateCenterFreqComponents is guarded, and tellUserBadFrequency then builds the
            // initial prompt instead of a revert message.
            updateCenterFreqComponents();
            tellUserBadFrequency(freqText);
        }
    }


    /*
     * Reuse the value from frequencyValueInput with the newly chosen units.
     */
    private void updateCalculatorCenterFreqUnits(String unitsText) {
        // The number in the field is kept and only its units change: for example 1.4 with GHz
        // switched to MHz becomes 1.4 MHz, not 1400 MHz.
        FrequencyUnits units = FrequencyUnits.fromString(unitsText);
        // Reads the field's last committed value, not its current text, so uncommitted typing is
        // ignored here.
        BigDecimal value = new BigDecimal(frequencyValueInput.getValue().toString());
        calculator.setCenterFrequency(new Frequency(value, units));
    }


    private void updateCalculatorBandwidth(String freqText) {
        if (decimalInputIsValid(freqText)) {
            FrequencyUnits units = FrequencyUnits.fromString(bandwidthUnitsChooser.getSelectedItem().toString());
            calculator.setBandwidth(new Frequency(freqText, units));
            // Recorded so that adjust(Frequency) leaves this user-entered value as typed, while
            // the velocity bandwidth derived from it is reformatted.
            mostRecentBandwidthInput = BandwidthType.FREQUENCY;
            // Entering either kind of bandwidth satisfies the bandwidth requirement; the velocity
            // path sets the same flag.
            if (! bandwidthValueInit) {
                bandwidthValueInit = true;
                tryToUnlockFields();
            }
        }
        else {
            // Before initialization the guarded refresh does nothing and the prompt for missing
            // values is built instead.
            updateFrequencyBandwidthComponents(); // resets to present value
            tellUserBadBandwidth(freqText);
        }
    }


    /*
     * Reuse the value from bandwidthValueInput with the newly chosen units.
     */
    private void updateCalculatorBandwidthUnits(String unitsText) {
        FrequencyUnits units = FrequencyUnits.fromString(unitsText);
        // Same reinterpretation as for the center frequency: the number stays and only the units
        // change.
        BigDecimal value = new BigDecimal(bandwidthValueInput.getValue().toString());
        calculator.setBandwidth(new Frequency(value, units));
        mostRecentBandwidthInput = BandwidthType.FREQUENCY;
    }


    private void updateCalculatorVelocityBandwidth(String veloText) {
        if (decimalInputIsValid(veloText)) {
            LinearVelocityUnits units = LinearVelocityUnits.fromString(
                                            velocityBwUnitsChooser.getSelectedItem().toString());
            calculator.setVelocityBandwidth(new LinearVelocity(veloText, units));
            // Marks velocity as the user's own entry, so adjust(LinearVelocity) keeps it while the
            // frequency bandwidth is reformatted.
            mostRecentBandwidthInput = BandwidthType.VELOCITY;
            if (! bandwidthValueInit) {
                bandwidthValueInit = true;
                tryToUnlockFields();
            }
        }
        else {
            updateVelocityBandwidthComponents();
            tellUserBadVelocityBandwidth(veloText);
        }
    }


    /*
     * Reuse the value from velocityBwValueInput with the newly chosen units.
     */
    private void updateCalculatorVelocityBandwidthUnits(String unitsText) {
        LinearVelocityUnits units = LinearVelocityUnits.fromString(unitsText);
        BigDecimal value = new BigDecimal(velocityBwValueInput.getValue().toString());
        calculator.setVelocityBandwidth(new LinearVelocity(value, units));
        mostRecentBandwidthInput = BandwidthType.VELOCITY;
    }


    private void updateCalculatorTimeOnSource(String timeText) {
        try {
            // Any IllegalArgumentException from the parse or from the calculator setter takes the
            // revert path below.
            TimeDuration td = TimeDuration.parse(timeText);
            calculator.setTimeOnSource(td);
            // input without a units letter at the end is rewritten in standard form
            char lastChar = timeText.charAt(timeText.length() - 1);
            if (! Character.isLetter(lastChar) ) {
                // The flag is set around the rewrite so the change is not taken as new input.
                softwareInitiatedComponentUpdate = true;
                timeNetInput.setText(td.toString());
                softwareInitiatedComponentUpdate = false;
            }
        }
        catch( IllegalArgumentException ex) {
            // Restores both time fields from the calculator, then builds a message naming the
            // rejected text and the value kept.
            updateTimeComponents(); // resends previous value
            tellUserBadTimeOnSource(timeText);
        }

    }


    private void updateCalculatorTimeTotal(String timeText) {
        try {
            TimeDuration td = TimeDuration.parse(timeText);
            // Handled the same way as time on source: parse, store, rewrite to standard form
            // unless the text ends in a letter, and revert on failure.
            calculator.setTimeTotal(td);
            // input without a units letter at the end is rewritten in standard form
            char lastChar = timeText.charAt(timeText.length() - 1);
            if (! Character.isLetter(lastChar) ) {
                softwareInitiatedComponentUpdate = true;
                timeGrossInput.setText(td.toString());
                softwareInitiatedComponentUpdate = false;
            }
        }
        catch( IllegalArgumentException ex) {
            updateTimeComponents(); // resends previous value
            tellUserBadTimeTotal(timeText);
        }

    }


    private void updateCalculatorNoise(String fluxText) {
        if (decimalInputIsValid(fluxText)) {
            FluxDensityUnits units = FluxDensityUnits.fromString(noiseUnitsChooser.getSelectedItem().toString());
            // desiredNoise keeps the requested level so testNoiseLevel can tell whether the
            // calculator had to raise it to stay above the confusion limit.
            desiredNoise = new FluxDensity(fluxText, units);
            calculator.setRmsNoise(desiredNoise);
            mostRecentNoiseInput = NoiseType.FLUX_DENSITY;
        }
        else {
            updateNoiseComponents();
            tellUserBadNoise(fluxText);
        }
    }


    /*
     * Reuse the value from noiseValueInput with the newly chosen units.
     */
    private void updateCalculatorNoiseUnits(String unitsText) {
        FluxDensityUnits units = FluxDensityUnits.fromString(unitsText);
        // The field number is kept with the new units, and the result also becomes the desired
        // level checked after the calculation.
        BigDecimal value = new BigDecimal(noiseValueInput.getValue().toString());
        desiredNoise = new FluxDensity(value, units);
        calculator.setRmsNoise(desiredNoise);
        mostRecentNoiseInput = NoiseType.FLUX_DENSITY;
    }


    private void updateCalculatorBrightTemp(String temperatureText) {
        if (decimalInputIsValid(temperatureText)) {
            TemperatureUnits units = TemperatureUnits.fromString(
                                               brightTempUnitsChooser.getSelectedItem().toString());
            // desiredTemp is compared after the calculation by testBrightnessTemperature, in the
            // same way desiredNoise is compared for flux density.
            desiredTemp = new Temperature(temperatureText, units);
            calculator.setBrightnessTemperature(desiredTemp);
            mostRecentNoiseInput = NoiseType.TEMPERATURE;
        }
        else {
            updateBrightnessTempComponents();
            tellUserBadTemperature(temperatureText);
        }
    }


    /*
     * Reuse the value from brightTempValueInput with the newly chosen units.
     */
    private void updateCalculatorBrightTempUnits(String unitsText) {
        TemperatureUnits units = TemperatureUnits.fromString(unitsText);
        // Reuses the committed number with the new units, e.g. 250 with mK switched to K becomes
        // 250 K.
        BigDecimal value = new BigDecimal(brightTempValueInput.getValue().toString());
        desiredTemp = new Temperature(value, units);
        calculator.setBrightnessTemperature(desiredTemp);
        mostRecentNoiseInput = NoiseType.TEMPERATURE;
    }


    /**
     * Accepts only text that BigDecimal parses to a value above zero: "0", "-3" and "abc" are
     * rejected, and "1e3" is accepted as 1000. A null text throws inside the try and is also
     * rejected.
     */
    private boolean decimalInputIsValid(String newValue) {
        boolean valid = true;
        try {
            BigDecimal value = new BigDecimal(newValue);
            valid = value.compareTo(BigDecimal.ZERO) > 0;
        } // try
        catch( Exception ex) {
            valid = false;
        } // catch
        return valid;
    }


    /*
     * The adjust methods choose display units and round values
     * to five significant digits.
     */

    private String adjust(TimeDuration td) {
        // Durations from 10 seconds up to just under 100 hours are shown in hours-minutes-seconds
        // form; for example 90 minutes takes this path, while 5 seconds or 200 hours take the
        // numeric path below.
        if (td.toUnits(TimeUnits.SECOND).doubleValue() >= 10 &&
                td.toUnits(TimeUnits.HOUR).doubleValue() < 100) {
            return td.toStringHms(0, 0);
        }
        BigDecimal bd;
        // Outside that range the normalized value is rounded to five significant digits and
        // followed by its unit symbol.
        bd = adjust(td.normalize().getValue());
        return bd.toPlainString() + td.getUnits().getSymbol();
    }


    /*
     * Leaves a frequency bandwidth the user entered as it is, unless bandwidth
     * is the calculated value.
     */
    private Frequency adjust(Frequency f) {
        // A bandwidth the user typed in frequency form is returned untouched, so the field keeps
        // the user's own digits; any other case is rounded and given display units.
        if (calculator.getCalcType().equals(EvlaExposureCalculator.CalcType.BAND_WIDTH) ||
                ! BandwidthType.FREQUENCY.equals(mostRecentBandwidthInput)) {

            f.normalize();
            FrequencyUnits units = f.getUnits();
            BigDecimal hz = units.toHertz();
            boolean denormalize = false;

            // normalize picks the units first; if they fall below Hz or above GHz, the value is
            // converted to the nearest end of that range, so the symbol set in the chooser always
            // exists in FREQ_UNITS_SYMBOLS.
            if (hz.compareTo(FREQ_UNITS_SMALLEST.toHertz()) < 0) {
                units = FREQ_UNITS_SMALLEST;
                denormalize = true;
            }
            else if (hz.compareTo(FREQ_UNITS_LARGEST.toHertz()) > 0) {
                units = FREQ_UNITS_LARGEST;
                denormalize = true;
            }

            if (denormalize) {
                f.convertTo(units);
            } // if

            // Rounds to five significant digits; for example 123.456789 becomes 123.46.
            f.setValue(adjust(f.getValue()));
        } // if

        return f;
    }


    /*
     * Leaves a velocity bandwidth the user entered as it is, unless bandwidth
     * is the calculated value.
     */
    private LinearVelocity adjust(LinearVelocity v) {
        // Same rule as for frequency: a velocity the user typed stays as entered, unless bandwidth
        // is being calculated.
        if (calculator.getCalcType().equals(EvlaExposureCalculator.CalcType.BAND_WIDTH) ||
                ! BandwidthType.VELOCITY.equals(mostRecentBandwidthInput)) {

            // switch from meter- to kilometer-scale if at least 1000 meters/sec.
            BigDecimal kms = v.toUnits(LinearVelocityUnits.KILOMETERS_PER_SECOND); //kilo-meters-sec
            // Below 1 km/s the value is shown in m/s, e.g. 0.5 km/s becomes 500 m/s, so the
            // display avoids leading-zero fractions.
            if (kms.compareTo(BigDecimal.ONE) < 0) {
                v.convertTo(LinearVelocityUnits.METERS_PER_SECOND);
            }
            else {
                v.convertTo(LinearVelocityUnits.KILOMETERS_PER_SECOND);
            } // if-else

            v.setValue(adjust(v.getValue()));
        } // if



        return v;
    }


    /*
     * Leaves a noise level the user entered as it is, unless noise
     * is the calculated value.
     */
    private FluxDensity adjust(FluxDensity f) {
        // Reformatted when noise is calculated or the user's last noise entry was a temperature; a
        // flux density the user typed stays as entered.
        if (calculator.getCalcType().equals(EvlaExposureCalculator.CalcType.NOISE) ||
                ! NoiseType.FLUX_DENSITY.equals(mostRecentNoiseInput)) {

            f.normalize();
            FluxDensityUnits units = f.getUnits();
            BigDecimal Jy = units.toJanskies();
            boolean denormalize = false;

            // Same clamping as frequency, limited to microjansky through jansky, so the symbol
            // always matches an item of FLUX_UNITS_SYMBOLS.
            if (Jy.compareTo(FLUX_UNITS_SMALLEST.toJanskies()) < 0) {
                units = FLUX_UNITS_SMALLEST;
                denormalize = true;
            }
            else if (Jy.compareTo(FLUX_UNITS_LARGEST.toJanskies()) > 0) {
                units = FLUX_UNITS_LARGEST;
                denormalize = true;
            }

            if (denormalize) {
                f.convertTo(units);
            } // if

            f.setValue(adjust(f.getValue()));
        } // if

        return f;
    }


    // uses millikelvin below 1 K
    private Temperature adjust(Temperature t) {
        // Unlike the other adjust methods this always reformats, whoever supplied the value.
        TemperatureUnits units = TemperatureUnits.KELVIN;
        BigDecimal value = t.toUnits(units);
        // For example 0.25 K is below 1 K, becomes 250 mK, and is rounded to 250.00; 3.2 K stays
        // in kelvin as 3.2000.
        if (value.compareTo(BigDecimal.ONE) < 0)  {
            units = TemperatureUnits.MILLI_KELVIN;
            value = t.toUnits(units);
        }
        t.setUnits(units);
        t.setValue(adjust(value));
        return t;
    }


    private BigDecimal adjust(BigDecimal bd) {
        // The new scale keeps five significant digits. For 123.456789 (precision 9, scale 6) there
        // are 3 digits left of the point, so the scale is 2, giving 123.46. For 0.000123456
        // (precision 6, scale 9) there are 3 leading zeros, so the scale is 8, giving 0.00012346.
        int scale = bd.scale();
        int precision = bd.precision();

        int digitsOnLeft = Math.max(0, precision - scale);
        int leadingZeros = Math.max(0, scale - precision);
        final int SIGNIF_DIGITS = 5; // number of significant digits for text display
        // Values with more than five integer digits get scale 0, so 123456.7 becomes 123457 and
        // keeps six digits; fewer digits are padded, e.g. 0.5 becomes 0.50000.
        int newScale = (leadingZeros > 0) ? SIGNIF_DIGITS + leadingZeros : (Math.max(0, SIGNIF_DIGITS - digitsOnLeft));
        // HALF_UP rounds a trailing 5 away from zero, e.g. 1.234565 at scale 5 becomes 1.23457.
        bd = bd.setScale(newScale, RoundingMode.HALF_UP);
        return bd;
    }


    private boolean userInitIsDone() {
        // Both required values must have been entered validly at least once; no code here sets
        // either flag back to false.
        return frequencyValueInit && bandwidthValueInit;
    }


    // disables the inputs until frequency and bandwidth have values
    private void lockFields() {
        // The frequency, bandwidth-value and velocity-value inputs and the Time calc button are
        // left out of the list, so the user can still enter the two required values.
        blockedComponents = new ArrayList<Component>();

        blockedComponents.add(antennaInput);

        blockedComponents.add(elevationChooser);
        blockedComponents.add(weatherChooser);
        blockedComponents.add(frequencyUnitsChooser);

        blockedComponents.add(receiverButtonLow);
        blockedComponents.add(receiverButtonHigh);


        blockedComponents.add(digitizerButtonAuto);
        blockedComponents.add(digitizerButton3Bit);
        blockedComponents.add(digitizerButton8Bit);

        blockedComponents.add(arrayButtonA);
        blockedComponents.add(arrayButtonB);
        blockedComponents.add(arrayButtonC);
        blockedComponents.add(arrayButtonD);

        blockedComponents.add(polarButton1);
        blockedComponents.add(polarButton2);

        blockedComponents.add(weightButtonNatural);
        blockedComponents.add(weightButtonRobust);

        blockedComponents.add(timeNetInput);
        blockedComponents.add(timeGrossInput);
        blockedComponents.add(bandwidthUnitsChooser);
        blockedComponents.add(velocityBwUnitsChooser);
        blockedComponents.add(noiseValueInput);
        blockedComponents.add(noiseUnitsChooser);
        blockedComponents.add(brightTempValueInput);
        blockedComponents.add(brightTempUnitsChooser);
        blockedComponents.add(calcButtonBandwidth);
        blockedComponents.add(calcButtonNoise);

        // The list is kept so that tryToUnlockFields can re-enable exactly these components.
        for (Component c: blockedComponents) {c.setEnabled(false);}
    }

    private void tryToUnlockFields() {

        // When both values are set, every locked component is enabled, the list is dropped, and
        // the whole display is refreshed from the calculator.
        if (userInitIsDone()) {

            for ( Component c : blockedComponents) { c.setEnabled(true); }
            blockedComponents.clear();
            // With the list gone, a later call reaching this branch would fail, but userInitIsDone
            // stays true after the first unlock.
            blockedComponents = null;

            // The initial prompt is cleared so it is not sent again after initialization.
            userMsg.delete(0, userMsg.length());
            updateAllComponents();
        }

        else if (frequencyValueInit) {
            // With only the frequency given, its units chooser is enabled and focus moves to the
            // bandwidth field still needed.
            frequencyUnitsChooser.setEnabled(true);
            bandwidthValueInput.grabFocus();
        }
        else if (bandwidthValueInit) {
            // With only a bandwidth given, only the units chooser matching the kind of bandwidth
            // typed is enabled, and focus moves to the frequency field.
            bandwidthUnitsChooser.setEnabled(BandwidthType.FREQUENCY.equals(mostRecentBandwidthInput));
            velocityBwUnitsChooser.setEnabled(BandwidthType.VELOCITY.equals(mostRecentBandwidthInput));
            frequencyValueInput.grabFocus();
        }
    }


    // The StringBuilder here avoids concatenating Strings many times.
    private StringBuilder userMsg; // reusable memory chunk for all messages to user


    // separates a new message from any earlier one
    private void initUserMessage() {
        // Messages from one calculation pile up in userMsg; a blank line separates each new one
        // from what is already there.
        if (userMsg.length() != 0) {
            userMsg.append(StringUtil.EOL).append(StringUtil.EOL);
        }
    }


    private void tellUserInitializeValues() {
        // Replaces any pending text with a prompt listing whichever of the two required values is
        // still missing.
        userMsg.delete(0, userMsg.length());
        if (! frequencyValueInit ) {
            userMsg.append("You must provide a value for Frequency.").append(StringUtil.EOL);
        }
        if (! bandwidthValueInit ) {
            userMsg.append("You must provide a value for Bandwidth.");
        }
    }


    private void tellUserSwitchedSamplers(boolean using8bit) {
        // Called when the calculator reports that the bandwidth crossed its sampler threshold; the
        // flag chooses which sampler name is named.
        initUserMessage();
        userMsg.append("The calculations now reflect the use of the ");
        userMsg.append(using8bit ? "8-bit" : "3-bit");
        userMsg.append(" digital samplers.  ");
        userMsg.append("Compared to the 8-bit samplers there is about a 15% sensitivity ");
        userMsg.append("penalty when using the 3-bit samplers.");
    }


    // for calculator's overheadFactor changes
    private void tellUserNewOverheadFactor() {
        // Reports the calculator's new overhead factor, which links Total Time to Time on Source.
        initUserMessage();
        userMsg.append("The overhead factor used to derive Total Time from Time on Source is now ");
        userMsg.append(calculator.getOverheadFactor()).append('.');
    }


    // for receiver changes during a calculation
    private void tellUserNewBand(ReceiverBand newBand) {
    }


    private void tellUserBand4() {
        // A fixed notice for the EVLA_4 band; testBandwidth gives it instead of any width warning
        // for that band.
        initUserMessage();
        userMsg.append("We are currently performing tests on the 74 MHz receiver to determine ");
        userMsg.append("the possible bandwidth.  Your entered bandwidth will be used in the ");
        userMsg.append("calculations.  Observations with the 74 MHz receiver are likely to be ");
        userMsg.append("confusion limited for any configuration.");
    }


    private void tellUserBandP(Frequency userBw) {
        initUserMessage();
        // The recommendation sentence is added only when the center frequency or the bandwidth
        // differs from the SUGGESTED_CENTER_P and SUGGESTED_BW_P constants; the latitude note is
        // always added.
        if ( !calculator.getCenterFrequency().equals(SUGGESTED_CENTER_P) || !userBw.equals(SUGGESTED_BW_P)) {
            userMsg.append("For P-band Example Observatory strongly recommends that you use a center frequency ");
            userMsg.append("of 370 MHz and a bandwidth of 200 MHz.").append(StringUtil.EOL);
            userMsg.append(StringUtil.EOL);
        }
        userMsg.append("The rms noise or time calculation for P-band is made assuming ");
        userMsg.append("the observation is to be done at reasonably high Galactic latitude. ");
        userMsg.append("If observations are to be done at low latitude, the P-band Galactic ");
        userMsg.append("background can cause the noise calculations to be up to 4 times ");
        userMsg.append("higher than what the exposure calculator gives.  For further information ");
        userMsg.append("see the OSS at https://observatory.example/facilities/vla/docs/manuals/oss-2013b.");
    }


    private void tellUserRFI(ReceiverBand band) {
        // The general notice is always added; one of the five band-specific sentences follows only
        // for L, S, C, X or Ku, which are the bands testBandwidth calls this for.
        initUserMessage();
        userMsg.append("At this frequency band, part of the selected bandwidth may be severely ");
        userMsg.append("affected by RFI. ");
        userMsg.append("Visit the following web page for the RFI information at the VLA:\n");
        userMsg.append("https://observatory.example/facilities/vla/docs/manuals/obsguide/modes/rfi");

        if (band.equals(ReceiverBand.EVLA_L)) {
            userMsg.append("\nOf the 1-2 GHz frequency span of the L-band, up to 40% could be affected ");
            userMsg.append("by RFI. This should be properly accounted for while estimating the rms noise.");
        }
        else if (band.equals(ReceiverBand.EVLA_S)) {
            userMsg.append("\nOf the 2-4 GHz frequency span of the S-band, up to 25% could be affected ");
            userMsg.append("by RFI. This should be properly accounted for while estimating the rms noise.");
        }
        else if (band.equals(ReceiverBand.EVLA_C)) {
            userMsg.append("\nOf the 4-8 GHz frequency span of the C-band, up to 15% could be affected ");
            userMsg.append("by RFI. This should be properly accounted for while estimating the rms noise.");
        }
        else if (band.equals(ReceiverBand.EVLA_X)) {
            userMsg.append("\nOf the 8-12 GHz frequency span of the X-band, up to 15% could be affected ");
            userMsg.append("by RFI. This should be properly accounted for while estimating the rms noise.");
        }
        else if (band.equals(ReceiverBand.EVLA_Ku)) {
            userMsg.append("\nOf the 12-18 GHz frequency span of the Ku-band, up to 12% could be affected ");
            userMsg.append("by RFI. This should be properly accounted for while estimating the rms noise.");
        }
    }


    private void tellUserWiderThanBoth(Frequency bandMax) {
        // Names the receiver band's widest width and the WIDAR_MAX_BW limit; the bandwidth is
        // still used.
        initUserMessage();
        userMsg.append("The entered bandwidth is greater than both that of the chosen ");
        userMsg.append("receiver band (").append(bandMax).append(") and that of the correlator (");
        userMsg.append(WIDAR_MAX_BW).append(") but will be used in the calculations.");
    }


    private void tellUserWiderThanReceiver(Frequency bandMax) {
        initUserMessage();
        userMsg.append("The entered bandwidth is greater than that of the chosen ");
        userMsg.append("receiver band (").append(bandMax).append(")  but will be used in the calculations.");
    }


    private void tellUserWiderThanCorrelator() {
        initUserMessage();
        userMsg.append("The entered bandwidth is greater than that of the correlator (");
        userMsg.append(WIDAR_MAX_BW).append(") but will be used in the calculations.");
    }


    private void tellUserWiderThanSuggested(ReceiverBand band) {
        initUserMessage();
        // Any band other than L uses the S-band limit; testBandwidth calls this only for L and S.
        Frequency max = band.equals(ReceiverBand.EVLA_L) ? SUGGESTED_BW_MAX_L : SUGGESTED_BW_MAX_S;
        userMsg.append("For ").append(band.getDisplayName()).append("-band bandwidths larger than ");
        userMsg.append(max).append(" should not be used.");
    }


    private void tellUserNoiseNearFloor() {
        initUserMessage();
        userMsg.append("You are getting close to the confusion limit, ");
        // The confusion level is printed with zero to two fraction digits.
        userMsg.append(calculator.getConfusionLevel().toString(0, 2)); // 0 decimal digits minimum, 2 max
        userMsg.append(", for the given array configuration and frequency.");
    }


    private void tellUserNoiseBelowFloor(FluxDensity desiredLevel) {
        initUserMessage();
        userMsg.append("The desired noise level of ");
        // The requested level goes through adjust for display; the message reports that the
        // calculator set the noise just above the confusion limit instead.
        userMsg.append(adjust(desiredLevel).toString()).append(" could not be reached.  ");
        userMsg.append("The confusion limit, which may be approached but not reached, is about ");
        userMsg.append(calculator.getConfusionLevel().normalize().toString(0, 2)); // 0 decimal digits minimum, 2 max
        userMsg.append(".  The software has reset the rms noise to some epsilon just above the limit.");
    }


    private void tellUserTemperatureBelowFloor(Temperature desiredLevel) {
        initUserMessage();
        userMsg.append("The desired brightness temperature of ");
        // The requested temperature is shown through adjust, followed by the confusion limit.
        userMsg.append(adjust(desiredLevel).toString()).append(" could not be reached.  ");
        userMsg.append("The confusion limit, which may be approached but not reached, is about ");
        userMsg.append(calculator.getConfusionLevel().normalize().toString(0, 2));
        userMsg.append(".  The software has reset the rms noise to some epsilon just above the limit ");
        userMsg.append("which in turn has reset the brightness temperature.");
    }


    private void tellUserBadNoise(String badText) {
        initUserMessage();
        // The rejected text is quoted, and the calculator's current value, which was kept, is
        // named.
        userMsg.append('\"').append(badText).append('\"');
        userMsg.append(" is not a valid flux density.  Reverting to former value of ");
        userMsg.append(calculator.getRmsNoise()).append('.');
    }


    private void tellUserBadTemperature(String badText) {
        initUserMessage();
        userMsg.append('\"').append(badText).append('\"');
        userMsg.append(" is not a valid temperature.  Reverting to former value of ");
        userMsg.append(calculator.getBrightnessTemperature()).append('.');
    }


    private void tellUserBadTimeOnSource(String badText) {
        initUserMessage();
        userMsg.append('\"').append(badText).append('\"');
        userMsg.append(" is not a valid format for time on source.  Reverting to former value of ");
        userMsg.append(calculator.getTimeOnSource()).append('.');
    }


    private void tellUserBadTimeTotal(String badText) {
        initUserMessage();
        userMsg.append('\"').append(badText).append('\"');
        userMsg.append(" is not a valid format for total time.  Reverting to former value of ");
        userMsg.append(calculator.getTimeTotal()).append('.');
    }


    private void tellUserBadBandwidth(String badText) {
        // Before a bandwidth exists there is no former value to name, so the prompt for missing
        // values is built instead.
        if (! bandwidthValueInit) {
            tellUserInitializeValues();
        }

        else {
            initUserMessage();
            userMsg.append('\"').append(badText).append('\"');
            userMsg.append(" is not a valid bandwidth.  Reverting to former value of ");
            userMsg.append(calculator.getBandwidth()).append('.');
        }
    }


    private void tellUserBadVelocityBandwidth(String badText) {
        if (! bandwidthValueInit) {
            tellUserInitializeValues();
        }

        else {
            initUserMessage();
            userMsg.append('\"').append(badText).append('\"');
            userMsg.append(" is not a valid velocity.  Reverting to former value of ");
            userMsg.append(calculator.getVelocityBandwidth()).append('.');
        }
    }


    private void tellUserBadFrequency(String badText) {
        if (! frequencyValueInit) {
            tellUserInitializeValues();
        }

        else {
            initUserMessage();
            userMsg.append('\"').append(badText).append('\"');
            userMsg.append(" is not a valid frequency.  Reverting to former value of ");
            userMsg.append(calculator.getCenterFrequency()).append('.');
        }
    }


    private void tellUserBadAntennaNumber(String badText) {
        initUserMessage();
        // Names the calculator's current count, which was kept.
        userMsg.append('\"');
        userMsg.append(badText).append("\" is not a valid number of antennas.  ");
        userMsg.append("Reverting to former value of ");
        userMsg.append(calculator.getNumberOfAntennas()).append('.');
    }


    private void tellUserTooFewAntennas() {
        initUserMessage();
        // Quotes the antenna field text, which updateCalculatorAntennaCount has already restored
        // to the previous count.
        userMsg.append("The minimum number of antennas for this calculator is 2.  ");
        userMsg.append("Reverting to former value of ");
        userMsg.append(antennaInput.getText()).append('.');
    }


    private void tellUserTooManyAntennas() {
        initUserMessage();
        userMsg.append("A subarray of the VLA may have at most 27 antennas.  ");
        userMsg.append("Nonetheless this calculator will use the entered value.");
    }


    private void tellUserNoSuchBand(ReceiverBand closestBand) {
        initUserMessage();
        // Built when the one band found has a widest range that does not hold the center
        // frequency; that band is named as the closest.
        userMsg.append("The VLA has no receiver band that contains ");
        userMsg.append(calculator.getCenterFrequency().toString());
        userMsg.append(". Band ").append(closestBand.getDisplayName());
        userMsg.append(", with an extended range of ");
        userMsg.append(closestBand.getWidestRange()).append(", comes the closest.");
    }


    private void tellUserWhichBandIsBetter(ReceiverBand better, ReceiverBand worse) {
        initUserMessage();
        // The better band is named first in the message text.
        userMsg.append("The ").append(better.getDisplayName()).append("-band receiver is more ");
        userMsg.append("sensitive than the ").append(worse.getDisplayName());
        userMsg.append("-band receiver at this frequency.");
    }


    private void tellUserTooMuchTime(boolean userInput) {
        initUserMessage();
        // The same message covers both cases: a typed time gets a question about a mistake, and a
        // calculated time gets a hint to change noise and bandwidth.
        userMsg.append("That is a lot of VLA time on one source.  ");
        if (userInput) {
            userMsg.append("Did you make a mistake?");
        }
        else {
            userMsg.append("You may want to change your values for noise and bandwidth.");
        }
    }


    private void tellUserNotMuchTime(boolean userInput) {
        initUserMessage();
        userMsg.append("That is not a lot of time to spend on a source.  ");
        if (userInput) {
            userMsg.append("Did you make a mistake?");
        }
        else {
            userMsg.append("You may want to change your values for noise and bandwidth.");
        }
    }


    public void addListener(MessageListener newListener) {
        // A listener already in the list is ignored; a new one registered before initialization is
        // sent the prompt for missing values at once.
        if (! listeners.contains(newListener)) {
            listeners.add(newListener);
            if (! userInitIsDone()) {
                userMsg.delete(0, userMsg.length());
                tellUserInitializeValues();
                newListener.receiveMessage(userMsg.toString());
            }
        }
    }


    public void removeListener(MessageListener formerListener) {
        // Removing a listener that is not registered leaves the list unchanged.
        listeners.remove(formerListener);
    }


    private void notifyListeners() {
        // Before initialization, whatever was built is replaced by the prompt, so listeners see
        // only which values are missing.
        if (! userInitIsDone()) {
            userMsg.delete(0, userMsg.length());
            tellUserInitializeValues();
        }
        for (MessageListener listener: listeners) {
            // Every listener gets the same text, which may be empty when nothing needed saying.
            listener.receiveMessage(userMsg.toString());
        }
    }

    //***********************************************************************************
    //***********************************************************************************
    //***********************************************************************************




    /*
     * Covers all four seasons.
     */
    private enum Season {
        /**
         * Each season carries a zenith opacity at 22 GHz; the weather chooser offers the constants
         * in declaration order.
         */
        WINTER(0.045), SPRING(0.091), SUMMER(0.158), AUTUMN(0.070);

        private double tau22;


        Season(double zenithOpacityAt22GHz) {
            tau22 = zenithOpacityAt22GHz;
        }

        @Override
        public String toString() {
            // Display text comes from the shared EnumerationUtility instead of the constant name.
            return EnumerationUtility.getSharedInstance().enumToString(this);
        }

        double getTau22() {return tau22;}


        /*
         * Picks the season with the nearest opacity, splitting at the midpoints.
         */
        static Season getClosest(double zenithTau22GHz) {
            // The cut points are midpoints between neighbors in opacity order: 0.1245 between
            // spring and summer, 0.0805 between autumn and spring, 0.0575 between winter and
            // autumn. For example 0.10 returns SPRING and 0.06 returns AUTUMN; each season's own
            // opacity returns that season.
            if (zenithTau22GHz > SPRING.tau22 + 0.5 * (SUMMER.tau22 - SPRING.tau22)) {
                return SUMMER;
            }
            else if (zenithTau22GHz > AUTUMN.tau22 + 0.5 * (SPRING.tau22 - AUTUMN.tau22)) {
                return SPRING;
            }
            else if (zenithTau22GHz > WINTER.tau22 + 0.5 * (AUTUMN.tau22 - WINTER.tau22)) {
                return AUTUMN;
            }
            return WINTER;
        }


    }


    /*
     * Elevation ranges offered to the user.
     */
    private enum Elevation {

        /**
         * Each range shows a label and a representative elevation that is sent to the calculator
         * when chosen.
         */
        ZENITH("Zenith (90 degrees)", new Latitude("90.0")),
        HIGH("High (50-90 degrees)", new Latitude("60.0")),
        MEDIUM("Medium (25-50 degrees)", new Latitude("40.0")),
        LOW("Low (10-25 degrees)", new Latitude("18.0"));

        private String display;
        private Latitude value;

        Elevation(String text, Latitude el) {
            display = text;
            value = el;
        }

        Latitude getValue() {return value;}


        static Elevation getClosest(Latitude el) {
            double e = el.toUnits(ArcUnits.DEGREE).doubleValue();

            // Cut points 75, 50 and 29 degrees, checked from the top; each representative value
            // maps back to its own range (90 to ZENITH, 60 to HIGH, 40 to MEDIUM, 18 to LOW), and
            // for example 30 gives MEDIUM while exactly 50 gives MEDIUM.
            if (e > 75) {
                return ZENITH;
            }
            else if (e > 50) {
                return HIGH;
            }
            else if (e > 29) {
                return MEDIUM;
            }
            else {

                return LOW;
            }
        }


        /**
         * The combo box shows this text, so the label text, not the constant name, is what the
         * user sees.
         */
        @Override
        public String toString() {return display;}

    }


    // which kind of value the user entered most recently
    private enum BandwidthType { FREQUENCY, VELOCITY }
    /**
     * Used by the adjust methods and the limit checks; the fields of these types are set to null
     * when their quantity becomes the calculated one.
     */
    private enum NoiseType { FLUX_DENSITY, TEMPERATURE }


    /*
     * Renderer for a units combo box that keeps the calculated-value colors
     * while its combo box is disabled.
     */
    private class ComboRenderer<E> extends BasicComboBoxRenderer {

        private static final long serialVersionUID = -1;
        /**
         * Stays null while the BasicComboBoxRenderer constructor runs, which is why the setters
         * below check for null.
         */
        private JComboBox<E> client;

        public ComboRenderer(JComboBox<E> client) {
            this.client = client;
        }

        @Override
        public Component getListCellRendererComponent(
            JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass sets the normal colors first; for a disabled box these calls are
            // ignored by the overrides, so the branch below picks the colors.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);


            // The calculated colors appear only after initialization; before that a disabled units
            // box keeps its plain look.
            if ( ! client.isEnabled() && userInitIsDone() ) {
                // Calls the superclass setters directly, because the overridden setters ignore
                // changes while the box is disabled.
                super.setBackground(InputPanel.backgroundCalc);
                super.setForeground(InputPanel.foregroundCalc);
            }

            return (this);
        }


        // the super constructor can call these before client is set
        @Override
        public void setBackground(Color c) {
            // at initialization, client may not be instantiated
            if (client == null ) {
                // Calls made during construction go straight through, since there is no combo box
                // yet to test.
                super.setBackground(c);
            }
            else {
                // While the box is disabled, outside color, and likewise font, changes are
                // ignored, so the look-and-feel's disabled styling does not replace the calculated
                // colors.
                if ( ! client.isEnabled() ) {return;}
                super.setBackground(c);
            }
        }


        @Override
        public void setForeground(Color c) {
            if (client == null ) {
                super.setForeground(c);
            }
            else {
                if ( ! client.isEnabled() ) {return;}
                super.setForeground(c);
            }
        }


        @Override
        public void setFont(Font f) {
            if (client == null ) {
                super.setFont(f);
            }
            else {
                if ( !client.isEnabled() ) {return;}
                super.setFont(f);
            }
        }


    } // class ComboRenderer


    /*
     * Passes the user's changes of the inputs to the calculator.
     */
    private class ValueListener implements
        ItemListener, ActionListener, FocusListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Radio groups and combo boxes fire a DESELECTED event for the old choice as well;
            // only SELECTED carries the new one, so each user change is handled once.
            if (e.getStateChange() != ItemEvent.SELECTED) {return;}  // ignore deselection
            // Events caused by the update methods writing calculator values back into components
            // are dropped here.
            if (softwareInitiatedComponentUpdate) {return;}
            // Snapshots the band, overhead and desired levels before the calculator changes, so
            // respondToNewCalculation can compare against them.
            prepareForNewCalculation();
            Object source = e.getSource();
            final Object item = e.getItem();
            if (source == arrayButtonA) {
                // The button is mapped to a TelescopeConfiguration by constant name; valueOf
                // throws if no constant of that name exists.
                calculator.setArrayConfiguration(TelescopeConfiguration.valueOf("VLA_A"));
            }
            else if (source == arrayButtonB) {
                calculator.setArrayConfiguration(TelescopeConfiguration.valueOf("VLA_B"));
            }
            else if (source == arrayButtonC) {
                calculator.setArrayConfiguration(TelescopeConfiguration.valueOf("VLA_C"));
            }
            else if (source == arrayButtonD) {
                calculator.setArrayConfiguration(TelescopeConfiguration.valueOf("VLA_D"));
            }
            else if (source == receiverButtonLow) {
                // Only the higher-band switch is set; the calculator decides which band that means
                // for the current frequency.
                calculator.useHigherReceiverBand(false);
            }
            else if (source == receiverButtonHigh) {
                calculator.useHigherReceiverBand(true);
            }
            else if (source == digitizerButtonAuto) {
                calculator.setDigitalSamplerChoice(EvlaExposureCalculator.DigitalSamplerChoice.AUTOMATIC);
            }
            else if (source == digitizerButton3Bit) {
                calculator.setDigitalSamplerChoice(EvlaExposureCalculator.DigitalSamplerChoice.THREE_BIT);
            }
            else if (source == digitizerButton8Bit) {
                calculator.setDigitalSamplerChoice(EvlaExposureCalculator.DigitalSamplerChoice.EIGHT_BIT);
            }
            else if (source == polarButton1) {
                calculator.setNumberOfPolarizations(1);
            }
            else if (source == polarButton2) {
                calculator.setNumberOfPolarizations(2);
            }
            else if (source == weightButtonNatural) {
                calculator.setRobustWeighting(false);
            }
            else if (source == weightButtonRobust) {
                calculator.setRobustWeighting(true);
            }
            else if (source == elevationChooser) {
                // The item is the Elevation constant itself, so its representative latitude is
                // passed on.
                calculator.setElevation(((Elevation) item).getValue());
            }
            else if (source == weatherChooser) {
                calculator.setZenithOpacityAt22GHz(((Season) item).getTau22());
            }
            else if (source == frequencyUnitsChooser) {
                // Units choosers pass their new symbol on, which reuses the field's committed
                // number with the new units.
                updateCalculatorCenterFreqUnits(item.toString());
            }
            else if (source == bandwidthUnitsChooser) {
                updateCalculatorBandwidthUnits(item.toString());
            }
            else if (source == velocityBwUnitsChooser) {
                updateCalculatorVelocityBandwidthUnits(item.toString());
            }
            else if (source == noiseUnitsChooser) {
                updateCalculatorNoiseUnits(item.toString());
            }
            else if (source == brightTempUnitsChooser) {
                updateCalculatorBrightTempUnits(item.toString());
            }

            // Runs after every handled selection; it refreshes outputs and sends messages only if
            // the calculator hash changed or a message is pending.
            updateCalculatedValues();
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            // Pressing Enter in any connected text field ends up here; focusLost uses the same
            // path.
            textFieldUpdated((JTextField) e.getSource());
        }


        @Override
        public void focusGained(FocusEvent e) {

            // Selecting all text on focus lets a typed value replace the old one entirely.
            final Object source = e.getSource();
            if (source instanceof JFormattedTextField) {
                // For formatted fields the selection is deferred until pending events finish, so
                // it applies after the field's own focus handling has reset its text.
                SwingUtilities.invokeLater(
                    new Runnable() {
                        @Override
                        public void run() {
                            ((JFormattedTextField) source).selectAll();
                        }
                    }

                );
            }
            else {
                ((JTextField) source).selectAll();
            }

        }


        @Override
        public void focusLost(FocusEvent e) {
            // ignore focus moving to another window
            if (e.getOppositeComponent() != null) {
                // The cast holds because focus listeners are attached only to JTextField and
                // JFormattedTextField instances.
                JTextField jtf = (JTextField) e.getSource();
                // Calculated fields are read-only and locked fields are disabled, so neither sends
                // its displayed value back to the calculator.
                if (jtf.isEditable() && jtf.isEnabled()) {
                    // Clearing the selection keeps the highlight from showing in a field that no
                    // longer has focus.
                    jtf.select(0, 0); // clears the selection
                    textFieldUpdated(jtf);
                } // if
            } // if
        } // method


        private void textFieldUpdated(JTextField source) {

            // Text set by software, such as a rewritten time, must not be taken as new input.
            if (softwareInitiatedComponentUpdate) {return;}
            // Called before the field is dispatched, so the comparison state reflects the
            // calculator before this edit.
            prepareForNewCalculation();

            String newValue = source.getText();

            if (source == antennaInput) {
                updateCalculatorAntennaCount(newValue);
            }

            else if (source == frequencyValueInput) {
                updateCalculatorCenterFreq(newValue);
            }
            else if (source == bandwidthValueInput) {
                updateCalculatorBandwidth(newValue);
            }

            else if (source == velocityBwValueInput) {
                updateCalculatorVelocityBandwidth(newValue);
            }

            else if (source == timeNetInput) {
                updateCalculatorTimeOnSource(newValue);
            }
            else if (source == timeGrossInput) {
                updateCalculatorTimeTotal(newValue);
            }

            else if (source == noiseValueInput) {
                updateCalculatorNoise(newValue);
            }

            else if (source == brightTempValueInput) {
                updateCalculatorBrightTemp(newValue);
            }

            // Runs even for invalid input, so a pending revert message reaches the listeners while
            // the hash is unchanged.
            updateCalculatedValues();
        }


    } // class ValueListener


    /*
     * Enables the inputs of the deselected calculation type, disables those
     * of the newly selected one, and tells the calculator about the change.
     */
    private class CalcTypeListener implements ItemListener {

        /**
         * A switch fires one DESELECTED event and one SELECTED event, in either order; each is
         * stored here until both have arrived.
         */
        private EvlaExposureCalculator.CalcType newlySelected = null;
        private EvlaExposureCalculator.CalcType newlyDeselected = null;

        @Override
        public void itemStateChanged(ItemEvent e) {
            // The action command of each calc button is the name of a CalcType, which makes the
            // conversion below possible.
            final int changeType = e.getStateChange();
            final String command = ((JRadioButton) e.getSource()).getActionCommand();
            if (changeType == ItemEvent.DESELECTED) {
                newlyDeselected = EvlaExposureCalculator.CalcType.valueOf(command);
            }
            else if (changeType == ItemEvent.SELECTED) {
                newlySelected = EvlaExposureCalculator.CalcType.valueOf(command);
            }

            // update acts only when both halves of the switch are known.
            update();

        }


        private void update() {
            // A single event leaves the switch incomplete; this is why the constructor clicks two
            // buttons.
            if (newlySelected == null || newlyDeselected == null) {
                return;
            }


            // The quantity that stops being calculated gets editable inputs and the normal label
            // color back.
            switch (newlyDeselected) {
                case BAND_WIDTH:
                    enableInput(bandwidthValueInput);
                    enableInput(bandwidthUnitsChooser);
                    enableInput(velocityBwValueInput);
                    enableInput(velocityBwUnitsChooser);
                    bandwidthLabel.setForeground(foregroundLabel);
                    velocityBwLabel.setForeground(foregroundLabel);
                    calcButtonBandwidth.setForeground(foregroundLabel);
                    break;
                case NOISE:
                    enableInput(noiseValueInput);
                    enableInput(noiseUnitsChooser);
                    enableInput(brightTempValueInput);
                    enableInput(brightTempUnitsChooser);
                    noiseLabel.setForeground(foregroundLabel);
                    brightTempLabel.setForeground(foregroundLabel);
                    calcButtonNoise.setForeground(foregroundLabel);
                    break;
                case TIME_ON_SOURCE:
                    enableInput(timeNetInput);
                    enableInput(timeGrossInput);
                    timeNetLabel.setForeground(foregroundLabel);
                    timeGrossLabel.setForeground(foregroundLabel);
                    calcButtonTime.setForeground(foregroundLabel);
                    break;
            } // switch





            // The newly calculated quantity gets read-only fields and the yellow label color.
            switch (newlySelected) {
                case BAND_WIDTH:
                    disableInput(bandwidthValueInput);
                    disableInput(bandwidthUnitsChooser);
                    disableInput(velocityBwValueInput);
                    disableInput(velocityBwUnitsChooser);
                    bandwidthLabel.setForeground(foregroundLabelCalc);
                    velocityBwLabel.setForeground(foregroundLabelCalc);
                    calcButtonBandwidth.setForeground(foregroundLabelCalc);
                    // Clearing the record makes adjust reformat both bandwidth displays, since
                    // neither is now the user's own entry.
                    mostRecentBandwidthInput = null;
                    break;
                case NOISE:
                    disableInput(noiseValueInput);
                    disableInput(noiseUnitsChooser);
                    disableInput(brightTempValueInput);
                    disableInput(brightTempUnitsChooser);
                    noiseLabel.setForeground(foregroundLabelCalc);
                    brightTempLabel.setForeground(foregroundLabelCalc);
                    calcButtonNoise.setForeground(foregroundLabelCalc);
                    // Clearing the record also keeps testNoiseLevel and testBrightnessTemperature
                    // from comparing against a requested level.
                    mostRecentNoiseInput = null;
                    break;
                case TIME_ON_SOURCE:
                    disableInput(timeNetInput);
                    disableInput(timeGrossInput);
                    timeNetLabel.setForeground(foregroundLabelCalc);
                    timeGrossLabel.setForeground(foregroundLabelCalc);
                    calcButtonTime.setForeground(foregroundLabelCalc);
                    break;
            } // switch

            // Takes the snapshot before the calculator switches type, then recalculates and
            // notifies listeners.
            prepareForNewCalculation();
            calculator.setCalcType(newlySelected);
            updateCalculatedValues();

            // Reset so that the next switch again waits for both of its events.
            newlySelected = null;
            newlyDeselected = null;

        }



    } // class CalcTypeListener


    //------------------------------------------------------------------

    private static final String[] FREQ_UNITS_SYMBOLS   = new String[]{"Hz", "kHz", "MHz", "GHz"};
    /**
     * The range of frequency units used for display; adjust(Frequency) converts any normalized
     * units outside it to the nearest end.
     */
    private static final FrequencyUnits FREQ_UNITS_SMALLEST = FrequencyUnits.HERTZ;
    private static final FrequencyUnits FREQ_UNITS_LARGEST  = FrequencyUnits.GIGAHERTZ;

    /**
     * The first symbol starts with the micro sign, written as a Unicode escape.
     */
    private static final String[] FLUX_UNITS_SYMBOLS   = new String[]{"\u00b5Jy", "mJy", "Jy"};
    private static final FluxDensityUnits FLUX_UNITS_SMALLEST = FluxDensityUnits.MICROJANSKY;
    private static final FluxDensityUnits FLUX_UNITS_LARGEST  = FluxDensityUnits.JANSKY;

    private static final String[] VELO_UNITS_SYMBOLS   = new String[]{"m/s", "km/s"};
    private static final String[] TEMP_UNITS_SYMBOLS   = new String[]{"mK", "K"};

    /**
     * Compared against the center of the calculator's frequency range in
     * displayHydrogenColumnDensity.
     */
    private static final Frequency HI_DISPLAY_THRESHOLD = new Frequency("1.5");  // H I column density shown below this


    /**
     * The kind of bandwidth and noise value the user typed last; null means none since that
     * quantity became the calculated one.
     */
    private BandwidthType mostRecentBandwidthInput;
    private NoiseType mostRecentNoiseInput;

    /**
     * Non-null only between lockFields and the unlock in tryToUnlockFields.
     */
    private List<Component> blockedComponents;



    //------------------------------------------------------------------

    private long oldHash = 0L;  // partial hash of the calculator at the last update
    /**
     * prevBand and prevOverhead are snapshots from prepareForNewCalculation;
     * respondToNewCalculation compares them with the calculator's new state.
     */
    private ReceiverBand prevBand;
    private double prevOverhead;
    /**
     * The levels the user asked for, kept to detect when the calculator raised them to stay above
     * the confusion limit.
     */
    private FluxDensity desiredNoise;
    private Temperature desiredTemp;

    /**
     * Time on source at or above LOTS_OF_TIME, or at or below one second, triggers a warning in
     * testTime.
     */
    private static final TimeDuration LOTS_OF_TIME = new TimeDuration("100.0");
    private static final TimeDuration NOT_MUCH_TIME = new TimeDuration(BigDecimal.ONE, TimeUnits.SECOND);
    /**
     * The correlator's maximum bandwidth, used by testBandwidth and named in the width messages.
     */
    private static final Frequency WIDAR_MAX_BW = new Frequency("8.192");
    /**
     * Suggested limits for the L and S bands, checked only when no stronger width warning applied.
     */
    private static final Frequency SUGGESTED_BW_MAX_L = new Frequency("0.600").normalize();
    private static final Frequency SUGGESTED_BW_MAX_S = new Frequency("1.500");
    private static final Frequency SUGGESTED_BW_P = new Frequency("0.200").normalize();
    private static final Frequency SUGGESTED_CENTER_P = new Frequency("0.370").normalize();


    /*
     * Refreshes the calculated outputs and the user messages
     * when the calculator's state has changed.
     */
    private void updateCalculatedValues() {
        // The calculator's partial hash stands for the state last shown. If the hash is unchanged
        // there is no refresh, and only a pending message (such as a rejected input) is sent.
        // Before initialization only the prompt for the missing values goes to the listeners.
        long newHash = calculator.calculatePartialHashCode();
        // Storing the new hash first means a repeated event with the same calculator state does
        // not refresh again.
        if (oldHash != newHash) {
            oldHash = newHash;
            if (userInitIsDone()) {
                // Set for the whole refresh so the rewritten fields are not read back as input;
                // updateReceiverComponents, which does not set it, runs first while it is set.
                softwareInitiatedComponentUpdate = true;
                updateReceiverComponents();
                updateTimeComponents();
                updateFrequencyBandwidthComponents();
                updateVelocityBandwidthComponents();
                updateNoiseComponents();
                updateBrightnessTempComponents();
                // Responds only after all output fields show the new values, so the messages refer
                // to what is displayed.
                respondToNewCalculation();
                softwareInitiatedComponentUpdate = false;
            }
            else {
                notifyListeners();
            }
        }
        else if (userMsg.length() != 0) {
            // An unchanged hash still sends a pending message, such as the revert notice for
            // rejected text.
            notifyListeners();
        }
    }


    /*
     * Saves the state that respondToNewCalculation compares against.
     */
    private void prepareForNewCalculation() {
        // Before initialization there is nothing to compare and the prompt message must survive,
        // so nothing is cleared.
        if (this.userInitIsDone()) {
            userMsg.delete(0, userMsg.length());
            prevBand = calculator.getReceiverBand();
            prevOverhead = calculator.getOverheadFactor();
            desiredNoise = calculator.getRmsNoise();
            desiredTemp = calculator.getBrightnessTemperature();
        }
    }


    private void respondToNewCalculation() {

        // prevBand is null when no snapshot was taken, so equals returns false and the receiver
        // handling runs.
        ReceiverBand currBand = calculator.getReceiverBand();

        if ( ! currBand.equals(prevBand) ) {
            haveNewReceiver(currBand);
        }

        // The calculator reports a crossing of its sampler threshold; the message names the
        // samplers now in use.
        if (calculator.bandwidthCrossedSamplerThreshold()) {
            tellUserSwitchedSamplers(calculator.isUsingEightBitSamplers());
        }

        // test for errors
        testTime();
        // The four tests append their warnings in turn, and each is independent of the others.
        testBandwidth();
        testNoiseLevel();
        testBrightnessTemperature();

        // The hydrogen row can change with band or frequency, so it is refreshed after every
        // calculation.
        updateHydrogenComponents();

        // A changed overhead factor means Total Time is now derived differently, so the user is
        // told.
        if (prevOverhead != calculator.getOverheadFactor()) {
            tellUserNewOverheadFactor();
        }

        // real action done -- now, tell observers
        notifyListeners();
    }


    // elevation and weather choosers are disabled for P-band
    private void haveNewReceiver(ReceiverBand newBand) {
        // Only the P band disables the two choosers; any other band enables them again.
        boolean isP = newBand.equals(ReceiverBand.EVLA_P);
        elevationChooser.setEnabled(! isP);
        weatherChooser.setEnabled(! isP);

        tellUserNewBand(newBand);
    }


    private void testTime() {
        // Both limits apply whether the time was typed or calculated.
        TimeDuration td = calculator.getTimeOnSource();
        // A time that is not the calculated value must have come from the user, which changes the
        // wording of the warning.
        boolean isUserInput = ! calculator.getCalcType().equals(EvlaExposureCalculator.CalcType.TIME_ON_SOURCE);
        // At or above LOTS_OF_TIME counts as too much; otherwise at or below one second counts as
        // too little; between the two, nothing is said.
        if (td.compareTo(LOTS_OF_TIME) >= 0) {
            tellUserTooMuchTime(isUserInput);
        }
        else if (td.compareTo(NOT_MUCH_TIME) <= 0) {
            tellUserNotMuchTime(isUserInput);
        }

    }


    private void testBandwidth() {
        // The band's widest range gives the receiver's maximum width, which the bandwidth is
        // compared against.
        ReceiverBand band = calculator.getReceiverBand();
        Frequency userBw = calculator.getBandwidth();
        Frequency rcvrMax = band.getWidestRange().getWidth();

        // Strictly greater comparisons, so a bandwidth exactly equal to a limit gives no warning.
        boolean widerThanReceiver = userBw.compareTo(rcvrMax) > 0;
        boolean widerThanCorrelator = userBw.compareTo(WIDAR_MAX_BW) > 0;

        // Only the first matching branch applies: the band-specific notices for 4 and P come
        // before any width warning, and the suggested-limit check runs only when the bandwidth
        // fits both the receiver and the correlator.
        if (band.equals(ReceiverBand.EVLA_4)) {
            tellUserBand4();
        }
        else if (band.equals(ReceiverBand.EVLA_P)) {
            tellUserBandP(userBw);
        }
        else if (widerThanCorrelator && widerThanReceiver) {
            tellUserWiderThanBoth(rcvrMax);
        }
        else if (widerThanCorrelator && !widerThanReceiver) {
            tellUserWiderThanCorrelator();
        }
        else if (!widerThanCorrelator && widerThanReceiver) {
            tellUserWiderThanReceiver(rcvrMax);
        }
        else if ( (band.equals(ReceiverBand.EVLA_L) && userBw.compareTo(SUGGESTED_BW_MAX_L) > 0) ||
                (band.equals(ReceiverBand.EVLA_S) && userBw.compareTo(SUGGESTED_BW_MAX_S) > 0) ) {
            // The RFI notice below is independent of this chain, so an L-band bandwidth can draw
            // both a width message and the RFI message.
            tellUserWiderThanSuggested(band);
        }

        // RFI warning for bandwidths of at least 50 MHz in the L through Ku bands
        if (userBw.toUnits(FrequencyUnits.MEGAHERTZ).doubleValue() >= 50 &&
                  (band.equals(ReceiverBand.EVLA_L) || band.equals(ReceiverBand.EVLA_S) ||
                   band.equals(ReceiverBand.EVLA_C) || band.equals(ReceiverBand.EVLA_X) ||
                   band.equals(ReceiverBand.EVLA_Ku) ) ) {
            tellUserRFI(band);
        }

    }


    private void testNoiseLevel() {
        // The first branch applies only when noise is not calculated, the user's last entry was a
        // flux density, and the calculator's noise differs from that entry, meaning it was moved
        // up to the floor.
        FluxDensity calculatedNoise = calculator.getRmsNoise();
        if (! calculator.getCalcType().equals(EvlaExposureCalculator.CalcType.NOISE) &&
                NoiseType.FLUX_DENSITY.equals(mostRecentNoiseInput) &&
                ! calculatedNoise.equals(desiredNoise) ) {
            tellUserNoiseBelowFloor(desiredNoise);
        }
        else if (calculatedNoise.divideBy("2.0").compareTo(calculator.getConfusionLevel()) <= 0) {
            tellUserNoiseNearFloor();
        }
    }


    private void testBrightnessTemperature() {
        // Same test as for noise, for a temperature the user typed; there is no near-floor warning
        // for temperature.
        Temperature calculatedTemp = calculator.getBrightnessTemperature();
        if (! calculator.getCalcType().equals(EvlaExposureCalculator.CalcType.NOISE) &&
                NoiseType.TEMPERATURE.equals(mostRecentNoiseInput) &&
                ! calculatedTemp.equals(desiredTemp) ) {
            tellUserTemperatureBelowFloor(desiredTemp);
        }
    }

    //---------------------------------------------------------------------------------------


    // attaches the listeners to the input components
    private void connectComponents() {
        // The three calc buttons share one CalcTypeListener, so it can pair the DESELECTED event
        // of one with the SELECTED event of another.
        CalcTypeListener buttonListener = new CalcTypeListener();
        calcButtonBandwidth.addItemListener(buttonListener);
        calcButtonNoise.addItemListener(buttonListener);
        calcButtonTime.addItemListener(buttonListener);

        // same object can listen to many different components
        ValueListener valueListener = new ValueListener();
        // One ValueListener serves every input, telling them apart by event source.
        elevationChooser.addItemListener(valueListener);
        weatherChooser.addItemListener(valueListener);

        frequencyUnitsChooser.addItemListener(valueListener);
        bandwidthUnitsChooser.addItemListener(valueListener);
        velocityBwUnitsChooser.addItemListener(valueListener);
        noiseUnitsChooser.addItemListener(valueListener);
        brightTempUnitsChooser.addItemListener(valueListener);

        arrayButtonA.addItemListener(valueListener);
        arrayButtonB.addItemListener(valueListener);
        arrayButtonC.addItemListener(valueListener);
        arrayButtonD.addItemListener(valueListener);

        receiverButtonLow.addItemListener(valueListener);
        receiverButtonHigh.addItemListener(valueListener);

        digitizerButtonAuto.addItemListener(valueListener);
        digitizerButton3Bit.addItemListener(valueListener);
        digitizerButton8Bit.addItemListener(valueListener);

        polarButton1.addItemListener(valueListener);
        polarButton2.addItemListener(valueListener);

        weightButtonNatural.addItemListener(valueListener);
        weightButtonRobust.addItemListener(valueListener);

        // Each text field is committed both on Enter and on losing focus, so leaving a field
        // without pressing Enter also updates the calculator.
        antennaInput.addActionListener(valueListener);

        antennaInput.addFocusListener(valueListener);
        frequencyValueInput.addActionListener(valueListener);
        frequencyValueInput.addFocusListener(valueListener);

        bandwidthValueInput.addActionListener(valueListener);
        bandwidthValueInput.addFocusListener(valueListener);

        velocityBwValueInput.addActionListener(valueListener);
        velocityBwValueInput.addFocusListener(valueListener);

        timeNetInput.addActionListener(valueListener);
        timeNetInput.addFocusListener(valueListener);

        timeGrossInput.addActionListener(valueListener);
        timeGrossInput.addFocusListener(valueListener);

        noiseValueInput.addActionListener(valueListener);
        noiseValueInput.addFocusListener(valueListener);

        brightTempValueInput.addActionListener(valueListener);
        brightTempValueInput.addFocusListener(valueListener);

    }


    //------------------------------------------------------------------
    /*
     * Background image of the panel, darkened by the fader.
     */

    private BufferedImage backgroundImage;
    /**
     * Applied each time the background is drawn, so the stored image keeps its original colors.
     */
    private RescaleOp fader;

    private float[] channelScales = new float[]{0.223f, 0.375f, 0.469f, 1.0f};
    private float[] channelOffsets = new float[]{0, 0, 0, 0};

    private void initBackgroundImage() {
        try {
            BufferedImage rawImage = ImageIO.read(getClass().getResourceAsStream("vlaBw03.jpg"));
            int w = rawImage.getWidth();
            int h = rawImage.getHeight();
            // The image is copied into a four-band ARGB image, because a RescaleOp with four scale
            // factors requires the source to have four bands.
            backgroundImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            backgroundImage.getGraphics().drawImage(rawImage, 0, 0, null);

            // One scale and one offset per band, matching the four bands of backgroundImage.
            fader = new RescaleOp(channelScales, channelOffsets, null);
        } // try

        catch (Exception ex) {
            // A missing or unreadable image is not fatal; paint then draws only the black fill.
            System.err.println("Could not load background image.  Proceeding anyway.");
            backgroundImage = null;
        }

    } // initBackgroundImage


    @Override
    public void paint(Graphics g) {
        // The black fill lies under the image, so uncovered areas stay black when the panel is
        // larger than the image or the image is missing.
        g.setColor(Color.black);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (backgroundImage != null) {
            ((Graphics2D) g).drawImage(backgroundImage, fader, 0, 0);
        }
        // Children are painted last so the form lies on top of the darkened image.
        super.paint(g);
    }


    //------------------------------------------------------------------

    // tool tip listing the nominal and extended ranges of a band
    private String makeToolTip(ReceiverBand rb) {
        // Used for receiver buttons and the receiver panel, which setToolTips leaves alone because
        // these tips change with the band.
        StringBuilder tip = new StringBuilder();
        tip.append(rb.getDisplayName()).append(": nominal=");
        tip.append(rb.getNominalRange().toString()).append(", extended=");
        tip.append(rb.getWidestRange().toString());
        return tip.toString();
    }


    void setToolTips(Properties toolTips) {

        // Each component's tip is looked up by key; a key missing from the Properties gives null,
        // which removes that component's tool tip.
        antennaInput.setToolTipText(toolTips.getProperty("antennaInput"));


        polarButton1.setToolTipText(toolTips.getProperty("polarButton1"));
        polarButton2.setToolTipText(toolTips.getProperty("polarButton2"));
        polarButtonPanel.setToolTipText(toolTips.getProperty("polarButtonPanel"));

        weightButtonNatural.setToolTipText(toolTips.getProperty("weightButtonNatural"));
        weightButtonRobust.setToolTipText(toolTips.getProperty("weightButtonRobust"));
        weightButtonPanel.setToolTipText(toolTips.getProperty("weightButtonPanel"));


        frequencyValueInput.setToolTipText(toolTips.getProperty("frequencyValueInput"));
        frequencyUnitsChooser.setToolTipText(toolTips.getProperty("frequencyUnitsChooser"));

        // The two choosers use the keys elevationInput and weatherInput rather than their field
        // names.
        elevationChooser.setToolTipText(toolTips.getProperty("elevationInput"));
        weatherChooser.setToolTipText(toolTips.getProperty("weatherInput"));

        calcButtonBandwidth.setToolTipText(toolTips.getProperty("calcButtonBandwidth"));
        calcButtonTime.setToolTipText(toolTips.getProperty("calcButtonTime"));
        calcButtonNoise.setToolTipText(toolTips.getProperty("calcButtonNoise"));

        timeNetInput.setToolTipText(toolTips.getProperty("timeNetInput"));
        timeGrossInput.setToolTipText(toolTips.getProperty("timeGrossInput"));


        bandwidthValueInput.setToolTipText(toolTips.getProperty("bandwidthValueInput"));
        bandwidthUnitsChooser.setToolTipText(toolTips.getProperty("bandwidthUnitsChooser"));

        noiseValueInput.setToolTipText(toolTips.getProperty("noiseValueInput"));
        noiseUnitsChooser.setToolTipText(toolTips.getProperty("noiseUnitsChooser"));

        brightTempValueInput.setToolTipText(toolTips.getProperty("brightTempValueInput"));
        brightTempUnitsChooser.setToolTipText(toolTips.getProperty("brightTempUnitsChooser"));


        arrayButtonA.setToolTipText(toolTips.getProperty("arrayButtonA"));
        arrayButtonB.setToolTipText(toolTips.getProperty("arrayButtonB"));
        arrayButtonC.setToolTipText(toolTips.getProperty("arrayButtonC"));
        arrayButtonD.setToolTipText(toolTips.getProperty("arrayButtonD"));
        arrayButtonPanel.setToolTipText(toolTips.getProperty("arrayButtonPanel"));

        digitizerButtonAuto.setToolTipText(toolTips.getProperty("digitizerButtonAuto"));
        digitizerButton3Bit.setToolTipText(toolTips.getProperty("digitizerButton3Bit"));
        digitizerButton8Bit.setToolTipText(toolTips.getProperty("digitizerButton8Bit"));
        digitizerButtonPanel.setToolTipText(toolTips.getProperty("digitizerButtonPanel"));

    }


} // class InputPanel
