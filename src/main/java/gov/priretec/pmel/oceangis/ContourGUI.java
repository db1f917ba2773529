/*
 * Builds a fixed-size Swing control panel for one ROMS variable, with sections for a contour
 * surface, a horizontal slice and a vertical slice, all disabled until the panel's checkbox is
 * ticked. Ticking it computes the variable's data range from a strided sample, reads its eta and
 * xi dimension lengths, and then enables the controls. The contour slider holds a fraction of that
 * data range, and a text field showing the real data value is kept in step with it in both
 * directions. Render builds a ContourGob from the slider's fraction and the chosen colour variable
 * and registers it with the shared GobListManager, replacing any earlier one; Delete removes it
 * from that manager.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.guiswing.JSlider2;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import ucar.ma2.MAMath;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

/**
 * The panel holds at most one ContourGob at a time, referenced by contourGob; dataMin, dataMax and
 * dataRange are meaningful only after setContourRange's queued task has run.
 */
public class ContourGUI extends JPanel {

    /**
     * Variable whose values are contoured; when null, the constructor skips filling the labels and
     * the colour list.
     */
    private Variable var;
    /**
     * Variable used to colour the contour; null selects the default colour.
     */
    private Variable colorVar;
    /**
     * Raw Vector whose elements are cast to Variable; it supplies both the colour-choice names and
     * the lookup from a chosen name back to its Variable.
     */
    private Vector varVector;
    /**
     * Lower end of the slider's value scale; a slider fraction f maps to dataMin + f * dataRange.
     */
    private double dataMin;
    private double dataMax;
    /**
     * Always dataMax - dataMin; it is the divisor when converting a typed value back into a slider
     * fraction.
     */
    private double dataRange;
    private DecimalFormat decimalFormat;
    private DecimalFormat integerFormat;
    private ROMSDataReader rdr;
    /**
     * The one contour currently registered with GobListManager, or null after contourGobDeleted.
     */
    private ContourGob contourGob;
    /**
     * Lengths of dimensions 3 and 2 of var, filled by setEtaXiRange and shown as the slice
     * slider's maximum label.
     */
    private int xiLength;
    private int etaLength;

    /** Creates new form ContourGUI */
    public ContourGUI(Variable v, Vector varV, ROMSDataReader r ) {
        var = v;
        varVector = varV;
        rdr = r;
        // initComponents must run first, because setLabelNames and setColorVarComboBox write into
        // the labels and combo box it creates.
        initComponents();
        // Up to three fraction digits with no grouping, so 1234.5678 is shown as "1234.568".
        decimalFormat = new DecimalFormat("#.###");
        decimalFormat.setGroupingUsed(false);
        // Rounds to a whole number with no grouping, so a dimension length of 1200 is shown as
        // "1200" rather than "1,200".
        integerFormat = new DecimalFormat("#");
        integerFormat.setGroupingUsed(false);
        // Only with a variable are the labels and colour list filled; varVector is read only on
        // this path.
        if(var != null) {
            setLabelNames();
            setColorVarComboBox();
        }
        
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        varNameLabel = new JLabel();
        longNameLabel = new JLabel();
        jPanel1 = new JPanel();
        contourRenderButton = new JButton();
        contourDeleteButton = new JButton();
        jSlider21 = new JSlider2();
        contourValueTextField = new JFormattedTextField();
        colorVarComboBox = new JComboBox<>();
        jLabel1 = new JLabel();
        jPanel2 = new JPanel();
        horizontalRenderButton = new JButton();
        horizontalDeleteButton = new JButton();
        jComboBox1 = new JComboBox<>();
        jSlider22 = new JSlider2();
        jPanel3 = new JPanel();
        jSlider23 = new gov.priretec.pmel.guiswing.JSlider2();
        jButton5 = new JButton();
        jButton6 = new JButton();
        jLabel2 = new JLabel();
        jCheckBox1 = new JCheckBox();

        // Absolute layout places every child at fixed pixel positions, so the panel is pinned to
        // 672 by 190 to match.
        setLayout(new AbsoluteLayout());

        setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        setMaximumSize(new Dimension(672, 190));
        setMinimumSize(new Dimension(672, 190));
        setPreferredSize(new Dimension(672, 190));
        varNameLabel.setFont(new Font("Dialog", Font.BOLD, 14));
        varNameLabel.setText("VarName");
        add(varNameLabel, new AbsoluteConstraints(50, 10, -1, -1));

        longNameLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        longNameLabel.setText("LongName");
        add(longNameLabel, new AbsoluteConstraints(140, 10, -1, -1));

        jPanel1.setLayout(new AbsoluteLayout());

        jPanel1.setBorder(new TitledBorder(new EtchedBorder(), "Contour Surface", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.ITALIC, 12)));
        jPanel1.setMinimumSize(new Dimension(67, 53));
        jPanel1.setPreferredSize(new Dimension(191, 53));
        contourRenderButton.setText("Render");
        contourRenderButton.setToolTipText("Add this contour value to window");
        // All section controls start disabled; the checkbox handler is what enables them.
        contourRenderButton.setEnabled(false);
        contourRenderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contourRenderButtonActionPerformed(evt);
            }
        });

        jPanel1.add(contourRenderButton, new AbsoluteConstraints(30, 110, 80, 20));

        contourDeleteButton.setText("Delete");
        contourDeleteButton.setToolTipText("Delete Contour Surface (all time steps)");
        contourDeleteButton.setEnabled(false);
        contourDeleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contourDeleteButtonActionPerformed(evt);
            }
        });

        jPanel1.add(contourDeleteButton, new AbsoluteConstraints(120, 110, 80, 20));

        // Single-handle slider whose min value serves as the contour fraction; each of its
        // property changes is handled by jSlider21PropertyChange.
        jSlider21.setAlwaysPost(true);
        jSlider21.setEnabled(false);
        jSlider21.setHandleSize(5);
        jSlider21.setName("");
        jSlider21.setShowBorder(false);
        jSlider21.setTwoHandles(false);
        jSlider21.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                jSlider21PropertyChange(evt);
            }
        });

        jPanel1.add(jSlider21, new AbsoluteConstraints(10, 20, 150, 50));

        contourValueTextField.setColumns(5);
        contourValueTextField.setHorizontalAlignment(JFormattedTextField.CENTER);
        contourValueTextField.setText("0.0");
        contourValueTextField.setEnabled(false);
        contourValueTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contourValueTextFieldActionPerformed(evt);
            }
        });

        jPanel1.add(contourValueTextField, new AbsoluteConstraints(160, 30, -1, -1));

        // Placeholder entry until setColorVarComboBox replaces the model with the variable names.
        colorVarComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "Default Color" }));
        colorVarComboBox.setEnabled(false);
        colorVarComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                colorVarComboBoxActionPerformed(evt);
            }
        });

        jPanel1.add(colorVarComboBox, new AbsoluteConstraints(90, 70, -1, -1));

        jLabel1.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel1.setText("Color By:");
        jPanel1.add(jLabel1, new AbsoluteConstraints(30, 70, -1, -1));

        add(jPanel1, new AbsoluteConstraints(10, 30, 230, 150));

        jPanel2.setLayout(new AbsoluteLayout());

        jPanel2.setBorder(new TitledBorder(new EtchedBorder(), "Horizontal Slice", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.ITALIC, 12)));
        horizontalRenderButton.setText("Render");
        horizontalRenderButton.setToolTipText("Add slice at this position");
        horizontalRenderButton.setEnabled(false);
        horizontalRenderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                horizontalRenderButtonActionPerformed(evt);
            }
        });

        jPanel2.add(horizontalRenderButton, new AbsoluteConstraints(20, 110, -1, 20));

        horizontalDeleteButton.setText("Delete");
        horizontalDeleteButton.setToolTipText("Delete slice from window (all time steps)");
        horizontalDeleteButton.setEnabled(false);
        horizontalDeleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                horizontalDeleteButtonActionPerformed(evt);
            }
        });

        jPanel2.add(horizontalDeleteButton, new AbsoluteConstraints(110, 110, -1, 20));

        jComboBox1.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Selection text is matched by prefix in jComboBox1ActionPerformed, so entries must keep
        // starting with "Eta" or another word.
        jComboBox1.setModel(new DefaultComboBoxModel<>(new String[] { "Eta position:", "Xi position:" }));
        jComboBox1.setEnabled(false);
        jComboBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });

        jPanel2.add(jComboBox1, new AbsoluteConstraints(20, 20, -1, -1));

        jSlider22.setBorder(null);
        jSlider22.setEnabled(false);
        jSlider22.setTwoHandles(false);
        jPanel2.add(jSlider22, new AbsoluteConstraints(10, 60, 180, 50));

        add(jPanel2, new AbsoluteConstraints(240, 30, 210, 150));

        jPanel3.setLayout(new AbsoluteLayout());

        jPanel3.setBorder(new TitledBorder(new EtchedBorder(), "Vertical Slice", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.ITALIC, 12)));
        jSlider23.setHandleSize(5);
        jSlider23.setShowBorder(false);
        jSlider23.setTwoHandles(false);
        jSlider23.setEnabled(false);
        jPanel3.add(jSlider23, new AbsoluteConstraints(10, 60, 180, 50));

        jButton5.setText("Render");
        jButton5.setToolTipText("Add slice at this Xi position");
        jButton5.setEnabled(false);
        jPanel3.add(jButton5, new AbsoluteConstraints(20, 110, -1, 20));

        jButton6.setText("Delete");
        jButton6.setToolTipText("Delete slice from window (all time steps)");
        jButton6.setEnabled(false);
        jPanel3.add(jButton6, new AbsoluteConstraints(110, 110, -1, 20));

        jLabel2.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel2.setText("Depth:");
        jPanel3.add(jLabel2, new AbsoluteConstraints(20, 30, -1, -1));

        add(jPanel3, new AbsoluteConstraints(450, 30, 220, 150));

        jCheckBox1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jCheckBox1ItemStateChanged(evt);
            }
        });

        add(jCheckBox1, new AbsoluteConstraints(20, 10, -1, -1));
    }

    private void horizontalRenderButtonActionPerformed(ActionEvent evt) {
        
    }

    private void horizontalDeleteButtonActionPerformed(ActionEvent evt) {
        
    }

    private void jComboBox1ActionPerformed(ActionEvent evt) {
        // Switches the slice slider's maximum label between the eta and xi lengths; any entry not
        // starting with "Eta" is treated as xi.
        JComboBox cb = (JComboBox)evt.getSource();
        String vn = (String)cb.getSelectedItem();
        if(vn.startsWith("Eta"))         
            jSlider22.setMaxLabel(integerFormat.format(etaLength));
        else
            jSlider22.setMaxLabel(integerFormat.format(xiLength));
    }

    private void colorVarComboBoxActionPerformed(ActionEvent evt) {
        JComboBox cb = (JComboBox)evt.getSource();
        String vn = (String)cb.getSelectedItem();
        // Choosing "Default Color" clears colorVar; the loop below then finds no match, so the
        // Render and Delete buttons keep their current state.
        if(vn.equals(new String("Default Color")))
            colorVar = null;
        // Looks the chosen name up in varVector; the first Variable with that name becomes the
        // colour source and Render and Delete are enabled.
        for(int i=0; i<varVector.size(); i++) {
            if(((Variable)varVector.get(i)).getName().equals(vn)) {
                colorVar = ((Variable)varVector.get(i));
                contourRenderButton.setEnabled(true);
                contourDeleteButton.setEnabled(true);
                return;
            }
        }
    }

    private void jCheckBox1ItemStateChanged(ItemEvent evt) {
        // Every selection recomputes the data range and dimension lengths before enabling the
        // controls, so they reflect the current variable.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            setContourRange();
            setEtaXiRange();
            colorVarComboBox.setEnabled(true);
            jSlider21.setEnabled(true);
            contourValueTextField.setEnabled(true);
            jSlider22.setEnabled(true);
            jComboBox1.setEnabled(true);
            jSlider23.setEnabled(true);
        } else {
            colorVarComboBox.setEnabled(false);
            jSlider21.setEnabled(false);
            contourValueTextField.setEnabled(false);
            jSlider22.setEnabled(false);
            jComboBox1.setEnabled(false);
            jSlider23.setEnabled(false);
        }
    }

    private void contourDeleteButtonActionPerformed(ActionEvent evt) {
        // Removes the registered contour by its gob number; with no contour the buttons are still
        // disabled.
        if(contourGob != null)
            GobListManager.getInstance().remove(contourGob.getGobNum());
        contourDeleteButton.setEnabled(false);
        contourRenderButton.setEnabled(false);
    }

    private void contourRenderButtonActionPerformed(ActionEvent evt) {
        // Removing the earlier contour first keeps one contour per panel in GobListManager.
        if(contourGob != null) {
            GobListManager.getInstance().remove(contourGob.getGobNum());
        }
        // The contour value comes from the slider, not from the text field: with dataMin 2,
        // dataRange 11 and fraction 0.5 it is 2 + 5.5 = 7.5; the panel itself is passed so the
        // contour can reach contourGobDeleted.
        contourGob = new ContourGob(var, dataMin+(jSlider21.getMinValue() * dataRange), colorVar, this, rdr);
        GobListManager.getInstance().add(contourGob);
        // Render stays disabled until the slider moves or a colour variable is chosen again.
        contourDeleteButton.setEnabled(true);
        contourRenderButton.setEnabled(false);
    }

    private void contourValueTextFieldActionPerformed(ActionEvent evt) {
        // Double.valueOf throws NumberFormatException on non-numeric text, so invalid input leaves
        // both the field and the slider unchanged.
        contourValueTextField.setText(decimalFormat.format(Double.valueOf(contourValueTextField.getText()).doubleValue()));
        
        // Inverse of the slider mapping: typing 7.5 with dataMin 2 and dataRange 11 sets the
        // fraction to (7.5 - 2) / 11 = 0.5.
        jSlider21.setMinValue((Double.valueOf(contourValueTextField.getText()) - dataMin) / dataRange); 
    }

    private void jSlider21PropertyChange(PropertyChangeEvent evt) {
        // Shows the data value for the slider's current fraction, rounded to three decimals.
        contourValueTextField.setText(decimalFormat.format(dataMin + (jSlider21.getMinValue()*dataRange)));
        // Any slider change makes a new contour value available, so both buttons are enabled.
        contourRenderButton.setEnabled(true);
        contourDeleteButton.setEnabled(true);
    }
    
    public void setLabelNames() {
      // Placeholder texts shown when the variable lacks long_name or units attributes, or when var
      // is null.
      String longname = "averaged variable long name etc";
      String units = "something per something else";
      String varname = "var";
      if(var != null) {
          varname = var.getName();
        // Scans every attribute; if a name occurs more than once, the last value wins.
        for (Iterator i = var.getAttributes().iterator(); i.hasNext(); ) {
          ucar.nc2.Attribute att = (ucar.nc2.Attribute) i.next();
          if ("long_name".equals(att.getName()))
            longname = att.getStringValue();
          if ("units".equals(att.getName()))
            units = att.getStringValue();
        }
      }
      varNameLabel.setText(varname);
      // Label reads as the long name followed by the units in parentheses.
      longNameLabel.setText(longname+" ("+units+")");
    }  
    
    public void setColorVarComboBox() {
        // Index 0 is always "Default Color"; variable names follow in varVector order, so entry
        // i+1 is element i.
        String[] colorString = new String[varVector.size()+1];
        colorString[0] = new String("Default Color");
        for(int i=0; i<varVector.size(); i++) {
            colorString[i+1] = new String(((Variable)varVector.get(i)).getName());
        }  
        colorVarComboBox.setModel(new DefaultComboBoxModel<>(colorString));
    
    }
      
      
    /**
     * Public hook that clears the stored contour and disables both buttons, leaving the panel
     * ready for a fresh Render.
     */
    public void contourGobDeleted() {
        contourGob = null;
        contourDeleteButton.setEnabled(false);
        contourRenderButton.setEnabled(false);
    }
    
    
    /**
     * Reads the eta and xi lengths from the variable's dimensions 2 and 3.
     */
    public void setEtaXiRange() {
        // Dimension 2 is taken as eta and dimension 3 as xi, so var needs at least four
        // dimensions.
        ucar.nc2.Dimension etaDim = var.getDimension(2);
        ucar.nc2.Dimension xiDim = var.getDimension(3);
        etaLength = etaDim.getLength();
        xiLength = xiDim.getLength();
        // The slider shows the eta length first, matching the combo box's initial "Eta position:"
        // entry.
        jSlider22.setIndexed(true);
        jSlider22.setMaxLabel(integerFormat.format(etaLength));
        
    }      
      
    
    public void setContourRange() {
        // The range is computed inside a task queued on the event thread, so it runs after the
        // current handler returns, and after setEtaXiRange in the checkbox handler.
        Runnable getRange = new Runnable() {
            public void run() {
                Range[] varRange = new Range[var.getRank()];
                int[] origin = new int[var.getRank()];
                int[] shape = var.getShape();
                // Fallback scale of 0 to 10, kept if reading or sectioning the data throws.
                dataMin = 0;
                dataMax = 10;
                dataRange = dataMax - dataMin;

                try {
                    // Range(first, last, stride): index 1 only on dimension 0 and every second
                    // index on dimension 1, so dimension 0 needs at least two entries.
                    varRange[0] = new Range(1, 1);
                    varRange[1] = new Range(origin[1], shape[1] - 1, 2);
                    // Every 12th index on eta and xi: a length of 100 samples indices 0, 12, ...,
                    // 96, which is 9 points.
                    varRange[2] = new Range(origin[2], shape[2] - 1, 12); // Eta
                    varRange[3] = new Range(origin[3], shape[3] - 1, 12); // Xi

                    // min and max from a subsampled section of the data
                    MAMath.MinMax mm = MAMath.getMinMax(var.read().section(Arrays.asList(varRange)));
                    // var.read() loads the whole variable; only the strided section above is
                    // scanned for min and max.
                    dataMax = mm.max;
                    dataMin = mm.min;
                    // Pads the top of the scale: with min 2 and max 12, dataMax becomes 12 + 1.2 -
                    // 0.2 = 13, giving dataRange 11.
                    dataMax += (.1 * dataMax);
                    dataMax -= (.1 * dataMin);
                    dataRange = dataMax - dataMin;
                } catch (Exception e) {
                    System.out.println("error: " + e);
                    e.printStackTrace();
                }
                
                jSlider21.setMaxLabel(decimalFormat.format(dataMax));
                jSlider21.setMinLabel(decimalFormat.format(dataMin));
                // ((max - min) / 2) / dataRange equals 0.5, placing the handle at the middle of
                // the scale; with min 2 and max 13 the text field then shows 7.5.
                jSlider21.setMinValue(((dataMax - dataMin) / 2) / dataRange);
                //initial contour value in text field
                contourValueTextField.setText(decimalFormat.format(dataMin + (jSlider21.getMinValue() * dataRange)));
               
                // A fresh range invalidates any pending contour value, so both buttons start
                // disabled until the slider moves.
                contourDeleteButton.setEnabled(false);
                contourRenderButton.setEnabled(false);
            }
        };
        // Queued rather than run directly, so dataMin and dataMax are not yet updated when
        // setContourRange returns.
        SwingUtilities.invokeLater(getRange);
    }      
     
    
    private JComboBox colorVarComboBox;
    private JButton contourDeleteButton;
    private JButton contourRenderButton;
    private JFormattedTextField contourValueTextField;
    private JButton horizontalDeleteButton;
    private JButton horizontalRenderButton;
    private JButton jButton5;
    private JButton jButton6;
    private JCheckBox jCheckBox1;
    private JComboBox jComboBox1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JSlider2 jSlider21;
    private JSlider2 jSlider22;
    private gov.priretec.pmel.guiswing.JSlider2 jSlider23;
    private JLabel longNameLabel;
    private JLabel varNameLabel;

  /**
   * Opens the panel alone in a window with no variable, so the labels keep their design-time texts
   * and the colour list keeps its placeholder.
   */
  public static void main(String[] args) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new ContourGUI(null, null, null));   
        frame.pack();
        frame.setVisible(true);
      }
    });
  }
      
}
