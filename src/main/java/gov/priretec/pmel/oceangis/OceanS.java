package gov.priretec.pmel.oceangis;

import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Heights of the rho points of a ROMS S-coordinate grid. s (sc_r or s_rho), Cs_r, hc and zeta come
 * from the output file, the bathymetry h from the grid file:
 * z0 = hc*s + (h-hc)*Cs_r, z = z0 + zeta*(1 + z0/h), in metres, negative down.
 */
public class OceanS {

    private Variable zeta;
    private Array s, cs, h;
    private double hc;
    private int timeIndex;

    public OceanS(NetcdfFile data, NetcdfFile grid, Dimension time) throws IOException {
        Variable sVar = data.findVariable("sc_r");
        if (sVar == null) sVar = data.findVariable("s_rho");
        s = sVar.read();
        cs = data.findVariable("Cs_r").read();
        hc = data.findVariable("hc").readScalarDouble();
        h = grid.findVariable("h").read();
        zeta = data.findVariable("zeta");
        timeIndex = zeta.findDimensionIndex(time.getName());
    }

    /** Heights [s_rho][eta_rho][xi_rho] at time step t. */
    public Array getCoordinateArray(int t) throws IOException, InvalidRangeException {
        int[] origin = new int[zeta.getRank()];
        int[] shape = zeta.getShape();
        origin[timeIndex] = t;
        shape[timeIndex] = 1;
        Array z = zeta.read(origin, shape).reduce(timeIndex);
        int[] hShape = h.getShape();
        int n = (int) s.getSize();
        ArrayDouble.D3 result = new ArrayDouble.D3(n, hShape[0], hShape[1]);
        Index hI = h.getIndex();
        Index zI = z.getIndex();
        for (int k = 0; k < n; k++) {
            double sk = s.getDouble(k);
            double ck = cs.getDouble(k);
            for (int j = 0; j < hShape[0]; j++) {
                for (int i = 0; i < hShape[1]; i++) {
                    double depth = h.getDouble(hI.set(j, i));
                    double z0 = hc * sk + (depth - hc) * ck;
                    result.set(k, j, i, z0 + z.getDouble(zI.set(j, i)) * (1.0 + z0 / depth));
                }
            }
        }
        return result;
    }
}
