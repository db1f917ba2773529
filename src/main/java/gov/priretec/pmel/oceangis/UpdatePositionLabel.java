/*
 * Turns a camera position into latitude, longitude and height text and writes it to three Swing
 * labels given at construction.
 */
package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;

import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JLabel;

import vtk.vtkCamera;

public class UpdatePositionLabel implements GeoConstants {
    private JLabel latLabel;
    private JLabel lonLabel;
    private JLabel heightLabel;
    private vtkCamera camera = null;

    /**
     * Expects the latitude, longitude and height labels at indexes 0, 1 and 2 of the vector.
     */
    public UpdatePositionLabel(Vector posLabelVector, vtkCamera cam) {
        latLabel = (JLabel) posLabelVector.get(0);
        lonLabel = (JLabel) posLabelVector.get(1);
        heightLabel = (JLabel) posLabelVector.get(2);
        camera = cam;
    }

    public void updatePos() {
        updatePos( camera.GetPosition());
    }

    /**
     * Converts a Cartesian position in km to latitude, longitude and height above a 6371 km
     * sphere. For example, (6471,0,0) gives latitude 0 S, longitude 0 E and height 100.00 km.
     */
    public void updatePos(double[] position) {

        DecimalFormat myFormatter = new DecimalFormat("000.0000");
        DecimalFormat myFormatter2 = new DecimalFormat("000.00");
        double rho = Math.sqrt(Math.pow(position[0], 2)
                + Math.pow(position[1], 2)
                + Math.pow(position[2], 2));
        double S = Math.sqrt(Math.pow(position[0], 2)
                + Math.pow(position[1], 2));
        // acos gives the angle from the +z axis, and taking it in degrees from 90 turns it into
        // latitude.
        double theta = Math.acos(position[2] / rho);
        theta = 90. - theta * R2D;
        double phi;
        // asin alone covers only -90 to 90, so for negative x the angle is mirrored to 180 minus
        // it, giving 90 to 270; for x = -1, y = -1 that is 225, shown below as 135 W.
        if (position[0] >= 0.) {
            phi = R2D * Math.asin(position[1] / S);
        } else {
            phi = R2D * (PI - Math.asin(position[1] / S));
        }

        String output;
        // These branches fold the angle into 0 to 180 E or W. On the z axis S is zero, y/S is NaN,
        // no branch matches, and the longitude label keeps its old text.
        if (phi >= 0.0 && phi <= 180.) {
            output = myFormatter.format(phi);
            lonLabel.setText("Longitude: " + output + " E");
        } else if (phi > 180.0 && phi <= 360.) {
            phi = 360. - phi;
            output = myFormatter.format(phi);
            lonLabel.setText("Longitude: " + output + " W");
        } else if (phi < 0.0 && phi >= -180.) {
            phi = -1.0 * phi;
            output = myFormatter.format(phi);
            lonLabel.setText("Longitude: " + output + " W");
        }

        // A latitude of exactly zero falls to the else branch and shows as S.
        if (theta > 0.0) {
            output = myFormatter.format(theta);
            latLabel.setText("Latitude: " + output + " N");
        } else {
            theta = -1.0 * theta;
            output = myFormatter.format(theta);
            latLabel.setText("Latitude: " + output + " S");
        }

        // Height is the distance from the centre minus RADIUS_EARTH, so points inside the sphere
        // give negative heights.
        rho = rho - RADIUS_EARTH;
        output = myFormatter2.format(rho);
        heightLabel.setText("Height: " + output + " km");
    }
}
