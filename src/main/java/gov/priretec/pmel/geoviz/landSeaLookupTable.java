package gov.priretec.pmel.geoviz;

import vtk.vtkLookupTable;

/**
 * Colours for elevation scalars, built at construction. Type 0 is land: green lowlands rising to
 * brown heights. Type 1 is sea: dark deep water rising to pale blue shallows. Any other type is
 * built as sea.
 */
public class landSeaLookupTable extends vtkLookupTable {

	public landSeaLookupTable(int type) {
		SetNumberOfColors(256);
		if (type == GeoConstants.LOOKUPTABLE_LAND) {
			SetHueRange(0.33, 0.08);
			SetSaturationRange(0.7, 0.5);
			SetValueRange(0.45, 0.85);
		} else {
			SetHueRange(0.62, 0.62);
			SetSaturationRange(1.0, 0.3);
			SetValueRange(0.26, 1.0);
		}
		Build();
	}
}
