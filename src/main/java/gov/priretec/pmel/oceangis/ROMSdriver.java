/*
 * Builds and shows a Swing window with a scrollable column of thirteen checkboxes labelled with
 * ROMS CPPDEFS option names above a row of two buttons. The constructor assembles the whole
 * component tree through initComponents, and main creates and shows the frame on the event
 * dispatch thread. Checkboxes 1, 2, 4 and 13 forward their action events to private handler
 * methods; the others carry no listener.
 */
package gov.priretec.pmel.oceangis;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

public class ROMSdriver extends JFrame {

    private ButtonGroup buttonGroup1;
    private JButton jButton1;
    private JButton jButton2;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox10;
    private JCheckBox jCheckBox11;
    private JCheckBox jCheckBox12;
    private JCheckBox jCheckBox13;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    private JCheckBox jCheckBox5;
    private JCheckBox jCheckBox6;
    private JCheckBox jCheckBox7;
    private JCheckBox jCheckBox8;
    private JCheckBox jCheckBox9;
    /**
     * jPanel1 holds the two buttons along the bottom edge, jPanel2 frames and centres the scroll
     * pane, and jPanel3 is the scrolled view that holds the checkboxes.
     */
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;

    public ROMSdriver() {
        initComponents();
    }

    /**
     * All components are created first and configured afterwards; both panels reach the content
     * pane before pack runs, because pack sizes the frame only from what is already in it.
     */
    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jPanel3 = new JPanel();
        jCheckBox1 = new JCheckBox();
        jCheckBox2 = new JCheckBox();
        jCheckBox3 = new JCheckBox();
        jCheckBox4 = new JCheckBox();
        jCheckBox5 = new JCheckBox();
        jCheckBox6 = new JCheckBox();
        jCheckBox7 = new JCheckBox();
        jCheckBox8 = new JCheckBox();
        jCheckBox9 = new JCheckBox();
        jCheckBox10 = new JCheckBox();
        jCheckBox11 = new JCheckBox();
        jCheckBox12 = new JCheckBox();
        jCheckBox13 = new JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("ROMS CPPDEFS Options");
        jButton1.setText("ReLoad");
        jPanel1.add(jButton1);

        jButton2.setText("Compile/Run");
        jPanel1.add(jButton2);

        // A JFrame content pane uses BorderLayout by default, so SOUTH puts the button row along
        // the bottom and CENTER, used further down, gives the remaining space to the option list.
        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        // With the default GridBagConstraints used below, the single scroll pane sits centred at
        // its own size instead of stretching to fill the panel.
        jPanel2.setLayout(new java.awt.GridBagLayout());

        jPanel2.setBorder(new EtchedBorder());

        jScrollPane1.setViewportBorder(new EtchedBorder());

        jScrollPane1.setMinimumSize(new java.awt.Dimension(200, 326));
        // pack takes this 200 by 191 preferred size for the list area, so the checkbox column
        // scrolls whenever it is taller than the viewport.
        jScrollPane1.setPreferredSize(new java.awt.Dimension(200, 191));
        // BoxLayout along Y stacks each checkbox on its own row in the order it is added, so the
        // add calls below fix the on-screen order.
        jPanel3.setLayout(new BoxLayout(jPanel3, BoxLayout.Y_AXIS));

        jCheckBox1.setText("UV_ADV");
        // Each anonymous listener only forwards the event to the matching private method below.
        jCheckBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        jPanel3.add(jCheckBox1);

        jCheckBox2.setText("UV_COR");
        jCheckBox2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox2ActionPerformed(evt);
            }
        });

        jPanel3.add(jCheckBox2);

        jCheckBox3.setText("UV_QDRAG");
        jPanel3.add(jCheckBox3);

        jCheckBox4.setText("UV_VIS2");
        jCheckBox4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox4ActionPerformed(evt);
            }
        });

        jPanel3.add(jCheckBox4);

        jCheckBox5.setText("MIX_S_UV");
        jPanel3.add(jCheckBox5);

        jCheckBox6.setText("VISC_GRID");
        jPanel3.add(jCheckBox6);

        jCheckBox7.setText("DJ_GRADPS");
        jPanel3.add(jCheckBox7);

        jCheckBox8.setText("TS_A4HADVECTION");
        jPanel3.add(jCheckBox8);

        jCheckBox9.setText("TS_A4VADVECTION");
        jPanel3.add(jCheckBox9);

        jCheckBox10.setText("TS_DIF2");
        jPanel3.add(jCheckBox10);

        jCheckBox11.setText("MIX_GEO_TS");
        jPanel3.add(jCheckBox11);

        jCheckBox12.setText("DIFF_GRID");
        jPanel3.add(jCheckBox12);

        jCheckBox13.setText("SOLAR_SOURCE");
        jCheckBox13.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox13ActionPerformed(evt);
            }
        });

        jPanel3.add(jCheckBox13);

        jScrollPane1.setViewportView(jPanel3);

        jPanel2.add(jScrollPane1, new java.awt.GridBagConstraints());

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        pack();
    }

    private void jCheckBox13ActionPerformed(ActionEvent evt) {

    }

    private void jCheckBox4ActionPerformed(ActionEvent evt) {

    }

    private void jCheckBox2ActionPerformed(ActionEvent evt) {

    }

    private void jCheckBox1ActionPerformed(ActionEvent evt) {

    }

    public static void main(String args[]) {
        // invokeLater creates and shows the frame on the event dispatch thread, where Swing
        // components are meant to be built and used.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ROMSdriver().setVisible(true);
            }
        });
    }

}
