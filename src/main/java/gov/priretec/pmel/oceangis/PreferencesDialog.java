/*
 * Keeps the viewer's global vertical exaggeration, background color, main window geometry and
 * render window size in the user's Preferences between sessions, and lets the user edit the first
 * two in a Swing dialog. The constructor reads every stored value before building the form, so the
 * fields start with last session's numbers. Each text field's value-change handler copies a
 * committed number into the matching double field. OK pushes those doubles to the owning OceanGIS
 * and stores them, while Cancel and the close box only hide. updateAndClose stores the parent's
 * current geometry and the given render size, then disposes the dialog.
 */
package gov.priretec.pmel.oceangis;

import java.awt.Frame;
import java.awt.Rectangle;
import java.util.prefs.Preferences;

import javax.swing.text.NumberFormatter;

/**
 * The PreferencesDialog class contains a graphical user interface for
 * setting the global vertical exageration and the background color.
 * These values, together with the window geometry, are kept in the
 * user's preferences between sessions.
 */
public class PreferencesDialog extends javax.swing.JDialog {
    
    /** component that spawned this one */
    private OceanGIS parent;
    /** user preferences node for OceanGIS's package */
    private Preferences myPreferences = null;
    
    /** background RGB components and the vertical exageration **/
    private double red = 0.0, green = 0.0, blue = 0.0,
            verticalExageration;
    
    /** when the dialog window is initialized, these variables
     * will be set to match user preference from last session
     **/
    private int windowX, windowY, windowWidth, windowHeight,
            renWinWidth, renWinHeight;
    
    /** default window and render window geometry **/
    public final static int DEFAULT_WINDOW_X = 50,
            DEFAULT_WINDOW_Y = 50,
            DEFAULT_WINDOW_WIDTH = 868,
            DEFAULT_WINDOW_HEIGHT = 877,
            DEFAULT_RENWIN_WIDTH = 800,
            DEFAULT_RENWIN_HEIGHT = 800;
    /** preference keys **/
    public final static String
            BACKGROUND_RED_KEY = "BACKGROUND_RED",
            BACKGROUND_GREEN_KEY = "BACKGROUND_GREEN",
            BACKGROUND_BLUE_KEY = "BACKGROUND_BLUE",
            VERT_EXAG_KEY = "VERT_EXAG",
            WINDOW_X_KEY = "TEST_WINDOW_X",
            WINDOW_Y_KEY = "TEST_WINDOW_Y",
            WINDOW_WIDTH_KEY = "TEST_WINDOW_WIDTH",
            WINDOW_HEIGHT_KEY = "TEST_WINDOW_HEIGHT",
            RENWIN_WIDTH_KEY = "TEST_RENWIN_WIDTH",
            RENWIN_HEIGHT_KEY = "TEST_RENWIN_HEIGHT";
    
    // Variables declaration
    private javax.swing.JLabel backgroundLabel;
    private javax.swing.JFormattedTextField blueTextField;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JFormattedTextField greenTextField;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JButton okButton;
    private javax.swing.JFormattedTextField redTextField;
    private javax.swing.JLabel vertExagLabel;
    private javax.swing.JFormattedTextField vertExagTextField;
    // End of variables declaration
    
    /** Creates new form PreferencesDialog */
    public PreferencesDialog(Frame parent, String t, boolean modal) {
        // The title may be null when the one-argument constructor is used.
        super ((parent), t, modal);
        // The parent is an OceanGIS, since OK and updateAndClose call its setters and read its
        // geometry, or null when the dialog is opened on its own. Any other Frame fails this cast.
        this.parent = (OceanGIS) parent;
        // The node is keyed by OceanGIS's package, so these keys share one node with any other
        // class in that package that uses the same lookup, with or without a parent.
        myPreferences = Preferences.userNodeForPackage (OceanGIS.class);
        // initialized variables from Preferences
        windowX = myPreferences.getInt (WINDOW_X_KEY, DEFAULT_WINDOW_X);
        windowY = myPreferences.getInt (WINDOW_Y_KEY, DEFAULT_WINDOW_Y);
        windowWidth = myPreferences.getInt (WINDOW_WIDTH_KEY, DEFAULT_WINDOW_WIDTH);
        windowHeight = myPreferences.getInt (WINDOW_HEIGHT_KEY, DEFAULT_WINDOW_HEIGHT);
        renWinWidth = myPreferences.getInt (RENWIN_WIDTH_KEY, DEFAULT_RENWIN_WIDTH);
        renWinHeight = myPreferences.getInt (RENWIN_HEIGHT_KEY, DEFAULT_RENWIN_HEIGHT);
        // The color fields start at 0.0, so a key that is missing or unreadable gives black.
        red = myPreferences.getDouble (BACKGROUND_RED_KEY, red);
        green = myPreferences.getDouble (BACKGROUND_GREEN_KEY, green);
        blue = myPreferences.getDouble (BACKGROUND_BLUE_KEY, blue);
        // The assignment inside the argument sets the field to 1.0 before the lookup, so a missing
        // key leaves 1.0 and a stored key replaces it.
        verticalExageration = myPreferences.getDouble (VERT_EXAG_KEY, verticalExageration = 1.0);
        
        // Must come after the reads above, because initComponents copies the loaded numbers into
        // the text fields.
        initComponents ();
    }
    
    /**
     * With a null parent the dialog can still be shown and its getters read, but OK and
     * updateAndClose need a parent to call.
     */
    public PreferencesDialog () { this (null, "", false); }
    public PreferencesDialog (Frame parent) { this (parent, null, false); }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents () {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        vertExagLabel = new javax.swing.JLabel();
        // first format and number format for the vertical exagerration text field
        java.text.NumberFormat vertExagNF = java.text.NumberFormat.getNumberInstance ();
        vertExagNF.setMinimumFractionDigits (1);
        NumberFormatter vertExagFormatter = new NumberFormatter (vertExagNF);
        // Bounds the committed value to 0 through 200.
        vertExagFormatter.setMinimum (new Float (0.0f));
        vertExagFormatter.setMaximum (new Float (200));
        
        vertExagTextField = new javax.swing.JFormattedTextField (vertExagFormatter);
        backgroundLabel = new javax.swing.JLabel();
        // and one number formatter for all fields for red, green, blue
        java.text.NumberFormat backgroundNF = java.text.NumberFormat.getNumberInstance ();
        // Two minimum fraction digits show 0.5 as "0.50" whenever the formatter renders the value.
        backgroundNF.setMinimumFractionDigits (2);
        NumberFormatter backgroundFormatter = new NumberFormatter (backgroundNF);
        // Bounds each color component to 0 through 1, the range the parent's setBackgroundColor is
        // given.
        backgroundFormatter.setMinimum (new Float (0.0f));
        backgroundFormatter.setMaximum (new Float (1.0f));
        
        // The three color fields share one formatter instance, so they share its range and digit
        // settings.
        redTextField  = new javax.swing.JFormattedTextField (backgroundFormatter);
        greenTextField = new javax.swing.JFormattedTextField (backgroundFormatter);
        blueTextField = new javax.swing.JFormattedTextField (backgroundFormatter);
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        
        setTitle ("User Preferences");
        // Here parent is the OceanGIS field; when it is null the dialog is placed in the middle of
        // the screen.
        setLocationRelativeTo (parent);
        addWindowListener (new java.awt.event.WindowAdapter() {
            public void windowClosing (java.awt.event.WindowEvent evt) {
                closeDialog (evt);
            }
        });
        
        mainPanel.setLayout (new java.awt.GridBagLayout());
        
        mainPanel.setBorder (new javax.swing.border.EtchedBorder());
        mainPanel.setPreferredSize (new java.awt.Dimension (337, 100));
        vertExagLabel.setHorizontalAlignment (javax.swing.SwingConstants.RIGHT);
        vertExagLabel.setText ("Global Vertical Exageration: ");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        mainPanel.add (vertExagLabel, gridBagConstraints1);
        
        // setText fills the text only; the field's value property is set later, when an edit is
        // committed, and that commit is what the handler below reacts to.
        vertExagTextField.setText (String.valueOf (verticalExageration));
        vertExagTextField.setMinimumSize (new java.awt.Dimension (36, 19));
        vertExagTextField.addPropertyChangeListener (new java.beans.PropertyChangeListener() {
            public void propertyChange (java.beans.PropertyChangeEvent evt) {
                vertExagTextFieldPropertyChange (evt);
            }
        });
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        mainPanel.add (vertExagTextField, gridBagConstraints1);
        
        backgroundLabel.setHorizontalAlignment (javax.swing.SwingConstants.RIGHT);
        backgroundLabel.setText ("Background Color: ");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        mainPanel.add (backgroundLabel, gridBagConstraints1);
        
        redTextField.setText (String.valueOf (red));
        redTextField.setMinimumSize (new java.awt.Dimension (36, 19));
        redTextField.setPreferredSize (new java.awt.Dimension (36, 19));
        redTextField.addPropertyChangeListener (new java.beans.PropertyChangeListener() {
            public void propertyChange (java.beans.PropertyChangeEvent evt) {
                redTextFieldPropertyChange (evt);
            }
        });
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        mainPanel.add (redTextField, gridBagConstraints1);
        
        greenTextField.setText (String.valueOf (green));
        greenTextField.setMinimumSize (new java.awt.Dimension (36, 19));
        greenTextField.setPreferredSize (new java.awt.Dimension (36, 19));
        greenTextField.addPropertyChangeListener (new java.beans.PropertyChangeListener() {
            public void propertyChange (java.beans.PropertyChangeEvent evt) {
                greenTextFieldPropertyChange (evt);
            }
        });
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 1;
        mainPanel.add (greenTextField, gridBagConstraints1);
        
        blueTextField.setText (String.valueOf (blue));
        blueTextField.setMinimumSize (new java.awt.Dimension (36, 19));
        blueTextField.setPreferredSize (new java.awt.Dimension (36, 19));
        blueTextField.addPropertyChangeListener (new java.beans.PropertyChangeListener() {
            public void propertyChange (java.beans.PropertyChangeEvent evt) {
                blueTextFieldPropertyChange (evt);
            }
        });
        
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 3;
        gridBagConstraints1.gridy = 1;
        mainPanel.add (blueTextField, gridBagConstraints1);
        
        getContentPane().add (mainPanel, java.awt.BorderLayout.CENTER);
        
        okButton.setText ("OK");
        okButton.addActionListener (new java.awt.event.ActionListener() {
            public void actionPerformed (java.awt.event.ActionEvent evt) {
                okButtonActionPerformed (evt);
            }
        });
        
        buttonPanel.add (okButton);
        
        cancelButton.setText ("Cancel");
        cancelButton.addActionListener (new java.awt.event.ActionListener() {
            public void actionPerformed (java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed (evt);
            }
        });
        
        buttonPanel.add (cancelButton);
        
        getContentPane().add (buttonPanel, java.awt.BorderLayout.SOUTH);
        
        pack();
    }//GEN-END:initComponents
    
    
    private void vertExagTextFieldPropertyChange (java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_vertExagTextFieldPropertyChange
        // A property change listener hears every bound property of the field, such as font or
        // border, so only "value" events are taken.
        if ("value".equals (evt.getPropertyName ())) {
            // The number class depends on the typed text: "3" may come back as a Long and "2.5" as
            // a Double, and doubleValue turns both into a double.
            Number newValue = (Number) evt.getNewValue ();
            // The value can be null, for example before the first commit; the old number is kept
            // then.
            if (newValue != null) {
                verticalExageration = newValue.doubleValue ();
                // Rewrites the text in the field's plain form, so "3" becomes "3.0" and "2.50"
                // becomes "2.5".
                vertExagTextField.setText (String.valueOf (verticalExageration));
            }
        }
    }//GEN-LAST:event_vertExagTextFieldPropertyChange
    
    
    private void redTextFieldPropertyChange (java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_redTextFieldPropertyChange
        if ("value".equals (evt.getPropertyName ())) {
            Number newValue = (Number) evt.getNewValue ();
            if (newValue != null) {
                // Same path as the exaggeration field: for example, a typed "0.25" is stored as
                // 0.25 and shown again as "0.25".
                red = newValue.doubleValue ();
                redTextField.setText (String.valueOf (red));
            }
        }
    }//GEN-LAST:event_redTextFieldPropertyChange
    
    
    private void greenTextFieldPropertyChange (java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_greenTextFieldPropertyChange
        if ("value".equals (evt.getPropertyName ())) {
            Number newValue = (Number) evt.getNewValue ();
            if (newValue != null) {
                // Stores the committed green component and rewrites the text in plain double form.
                green = newValue.doubleValue ();
                greenTextField.setText (String.valueOf (green));
            }
        }
    }//GEN-LAST:event_greenTextFieldPropertyChange
    
    
    private void blueTextFieldPropertyChange (java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_blueTextFieldPropertyChange
        if ("value".equals (evt.getPropertyName ())) {
            Number newValue = (Number) evt.getNewValue ();
            if (newValue != null) {
                // Stores the committed blue component and rewrites the text in plain double form.
                blue = newValue.doubleValue ();
                blueTextField.setText (String.valueOf (blue));
            }
        }
    }//GEN-LAST:event_blueTextFieldPropertyChange
    
    
    private void okButtonActionPerformed (java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // apply the values to the parent, then store them
        parent.setVerticalExageration (verticalExageration);
        parent.setBackgroundColor (red, green, blue);
        myPreferences.putDouble (BACKGROUND_RED_KEY, red);
        myPreferences.putDouble (BACKGROUND_GREEN_KEY, green);
        myPreferences.putDouble (BACKGROUND_BLUE_KEY, blue);
        myPreferences.putDouble (VERT_EXAG_KEY, verticalExageration);
        // Hidden rather than disposed, so the same dialog can be shown again with its current
        // values.
        this.setVisible (false);
    }//GEN-LAST:event_okButtonActionPerformed
    
    
    private void cancelButtonActionPerformed (java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Hides without reverting: edits already committed stay in the fields, so the getters and
        // a later updateAndClose see them.
        this.setVisible (false);
    }//GEN-LAST:event_cancelButtonActionPerformed
    
    /** Closes the dialog */
    private void closeDialog (java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        // The window-closing listener routes the close box here, so it acts like Cancel.
        this.setVisible (false);
    }//GEN-LAST:event_closeDialog
    
    /**
     * Returns the main window geometry loaded from Preferences, not the dialog's own bounds; with
     * no stored keys this is 50, 50, 868 by 877.
     */
    public Rectangle getBounds () {
        Rectangle rec = new Rectangle (windowX, windowY, windowWidth, windowHeight);
        return rec;
    }
    
    /**
     * Loaded from Preferences in the constructor, 800 by 800 when no value is stored.
     */
    public int getRenWinHeight () { return renWinHeight; }
    public int getRenWinWidth () { return renWinWidth; }
    public double getVerticalExageration () { return verticalExageration; }
    /**
     * Built new on each call, in the order red, green, blue, so a caller can change the array
     * without touching the dialog's fields.
     */
    public double[] getBackgroundColor() {
        double[] bg = new double[3];
        bg[0] = red;
        bg[1] = green;
        bg[2] = blue;
        return bg;
    }
    
    public void updateAndClose (int renW, int renH) {
        // Geometry is read from the parent at this moment, not from the values loaded at startup,
        // so a moved or resized main window is what the next session restores.
        myPreferences.putInt (WINDOW_WIDTH_KEY, parent.getWidth ());
        myPreferences.putInt (WINDOW_HEIGHT_KEY, parent.getHeight ());
        myPreferences.putInt (WINDOW_X_KEY, parent.getX ());
        myPreferences.putInt (WINDOW_Y_KEY, parent.getY ());
        // Color and exaggeration are stored again here even if OK was never pressed, so committed
        // but unconfirmed edits are saved too.
        myPreferences.putDouble (BACKGROUND_RED_KEY, red);
        myPreferences.putDouble (BACKGROUND_GREEN_KEY, green);
        myPreferences.putDouble (BACKGROUND_BLUE_KEY, blue);
        myPreferences.putDouble (VERT_EXAG_KEY, verticalExageration);
        // The render window size comes from the caller's arguments, because the dialog does not
        // track it after loading.
        myPreferences.putInt (RENWIN_WIDTH_KEY, renW);
        myPreferences.putInt (RENWIN_HEIGHT_KEY, renH);
        // dispose releases the window's native resources, so this call is meant for the end of a
        // session rather than as a way to hide the dialog.
        dispose ();
    }
    
    /** unit testing only */
    public static void main (String args[]) {
        // Runs with a null parent, so Cancel and the close box work while OK needs a parent; show
        // on a modal dialog blocks until the dialog is hidden.
        new PreferencesDialog (null, "test", true).show();
    }
    
}
