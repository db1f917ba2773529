/*
 * Loads a grid of elevations from an ASCII grid file (plain or gzip) and turns it into land and
 * sea surfaces on the globe. loadData lets the user pick the file and reads the projection from
 * metadata.sgml in the same directory. It then reads the header and leaves the tokenizer at the
 * first elevation. createPropAssembly then runs SetPointsAndScalars, which projects a subsampled
 * window to lon/lat points. Next come CreateGeometry, which triangulates them, and the two actor
 * builders, which split the surface at scalar zero. Each step uses objects or fields the one
 * before filled, so this order is required; SetLOD, called at each render start, switches each
 * prop between full and decimated detail.
 */
package gov.priretec.pmel.geoviz;

import gov.priretec.pmel.guiswing.SimpleFileFilter;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.text.DecimalFormat;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.projection.LambertConformal;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkClipPolyData;
import vtk.vtkDataSetMapper;
import vtk.vtkDecimatePro;
import vtk.vtkExtractPolyDataGeometry;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkLODProp3D;
import vtk.vtkLookupTable;
import vtk.vtkPlane;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkPropAssembly;
import vtk.vtkStripper;

public class PugetBathy extends GeoData implements GeoConstants {
	/**
	 * Grid surface: points, triangle cells and per-point scalars are attached in loadData and
	 * filled later by SetPointsAndScalars and CreateGeometry; the clipper reads from it.
	 */
	private vtkPolyData pd;
	private vtkPoints points;
	private vtkCellArray polys;
	private vtkIdList idl;
	private vtkFloatArray scalars;
	/**
	 * Splits pd at scalar 0: with InsideOut off, values above 0 go to the main output (land prop)
	 * and the rest to the clipped output (sea prop).
	 */
	private vtkClipPolyData clipper;
	private vtkActor landActor;
	private vtkActor seaActor;
	/**
	 * Each holds a full-detail and a decimated level; the IDs below are the values AddLOD returned
	 * and SetLOD selects between.
	 */
	private vtkLODProp3D landLODProp3D;
	private vtkLODProp3D seaLODProp3D;
	private int landLODIDLow;
	private int landLODIDHigh;
	private int seaLODIDLow;
	private int seaLODIDHigh;
	/**
	 * Cut used to drop cells near the no-data height when cutNoDataPoints is set; its origin and
	 * normal are recomputed when vertical exaggeration changes.
	 */
	private vtkPlane plane;


	private boolean dataSourceIsValid = false;
	private String fileName;
	/**
	 * Shared by loadData, which consumes the header, and SetPointsAndScalars, which reads
	 * elevations from where loadData stopped; it is not rewound in this class, so the values can
	 * be read once per load.
	 */
	StreamTokenizer input;
	private int NumberOfColumns = 0;
	private int NumberOfRows = 0;
	private double XllCorner = 0;
	private double YllCorner = 0;
	private double CellSize = 30.;
	/**
	 * Header sentinel; elevations below 0.9 times it count as missing, so with -9999 the threshold
	 * is -8999.1.
	 */
	private double NODATA = -9999.;
	/**
	 * Set by SetPointsAndScalars when any missing value is seen; tells getLandActor and
	 * getSeaActor to add the plane cut.
	 */
	private boolean cutNoDataPoints = false;

	private String ProjectionName;
	private double StandardPar1 = 0;
	private double StandardPar2 = 0;
	private double LongCentralMeridian = 0;
	private double LatProjectionOrigin = 0;
	private double FalseEasting = 0.;
	private double FalseNorthing = 0.;

	/**
	 * Size of the subsampled window, set in SetPointsAndScalars and used by CreateGeometry to
	 * index points.
	 */
	private int nLat;
	private int nLon;
	private int numLandPolys;
	private int numSeaPolys;
	private double dataMax = -1e30;
	private double dataMin = 1e30;
	private float featureAngle = 40.f;
	/**
	 * Scalar min and max of pd after loading; land colors use 0 to max and sea colors use min to
	 * 0.
	 */
	private double [] scalarRange = new double[2];

	public PugetBathy() {
		ToolList=new Vector();
		info = "bathymetry from Ascii Grid file";
		fileName=new String("/home/sample/data/pugetbathy/jan2005/g1230480/g1230480.asc");
	}

	public vtkPropAssembly doOperation(String toolName) {
		return null;
	}

	/**
	 * Returns true only when a file was chosen, its extension passed, the metadata parsed and the
	 * header read; every other path returns false and leaves dataSourceIsValid false.
	 */
	public boolean loadData() {
		JFileChooser fileChooser = new JFileChooser(dataDir);
		SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] {"asc", "asc.gz"}, "Ascii Grid File (DEM)");
		fileChooser.setFileFilter(fileFilter);
		int result = fileChooser.showOpenDialog(renWin);
		if (result == JFileChooser.APPROVE_OPTION ) {
			dataFile = fileChooser.getSelectedFile();
			fType = fileFilter.getExtension(dataFile);
			// The extension must end in asc or gz; anything else is rejected before the metadata
			// is read.
			if (!fType.endsWith("asc") && !fType.endsWith("gz")) {
				System.out.println("extension isn't asc or asc.gz");
				JOptionPane.showMessageDialog(renWin,
						"error reading file: \n" + dataFile + "\n" +
						"file extension isn't asc or asc.gz",
						"Error",
						JOptionPane.ERROR_MESSAGE);
				dataSourceIsValid = false;
				return dataSourceIsValid;
			} 
			// The projection must be known before points are placed, so a metadata failure aborts
			// the load.
			if (readMetadata()){
				try {
					fileName = dataFile.getCanonicalPath();
					BufferedReader br;
					// Plain asc is read directly; the other accepted extension is read through
					// gzip.
					if(fType.equals(new String("asc"))) {
						br = new BufferedReader(new FileReader(fileName));
					} else {
						br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(fileName))));
					}
					input = new StreamTokenizer(br);
					// Keeps "NODATA_value" one token.
					input.wordChars('_', '_');
					// The header must list ncols, nrows, xllcorner, yllcorner, cellsize and
					// NODATA_value in this order; name tokens are discarded and only nval is kept
					// from the value tokens.
					input.nextToken();  // "ncols"
					input.nextToken(); NumberOfColumns = (int)input.nval;
					input.nextToken(); // "nrows"
					input.nextToken(); NumberOfRows = (int)input.nval;
					input.nextToken();  // "xllcorner"
					input.nextToken(); XllCorner = input.nval;
					input.nextToken();  // "yllcorner"
					input.nextToken(); YllCorner = input.nval;
					input.nextToken();  // "cellsize"
					input.nextToken(); CellSize = input.nval;
					input.nextToken(); // "NODATA_value"
					input.nextToken(); NODATA = input.nval;

					// Empty containers are wired together now; the later steps fill them in place,
					// and the clipper and actors see the filled data through the pipeline.
					pd = new vtkPolyData();
					points = new vtkPoints();
					scalars = new vtkFloatArray();
					idl = new vtkIdList();
					polys = new vtkCellArray();
					pd.SetPoints(points);
					pd.SetPolys(polys);
					pd.GetPointData().SetScalars(scalars);

					clipper = new vtkClipPolyData();
					clipper.SetInputData(pd);
					clipper.SetValue(0.);
					clipper.InsideOutOff();
					clipper.GenerateClippedOutputOn();

					// Created empty; its origin and normal are set when the actors are built.
					plane = new vtkPlane();
				} catch (IOException e) {
					System.out.println("error reading file: " + fileName);
					e.printStackTrace();
					JOptionPane.showMessageDialog(null,
							"error reading file: \n" + fileName,
							"Error",
							JOptionPane.ERROR_MESSAGE);
					dataSourceIsValid = false;
					return dataSourceIsValid;
				}
			} else {
				System.out.println("fail to read metadata file: " + dataDir+File.separator+"metadata.sgml");
				JOptionPane.showMessageDialog(renWin,
						"error reading metadata file: \n" + dataFile.getParent()+File.separator+"metadata.sgml",
						"Error",
						JOptionPane.ERROR_MESSAGE);
				dataSourceIsValid = false;
				return dataSourceIsValid;
			}
		} else {
			dataSourceIsValid = false;
			return dataSourceIsValid;
		}
		dataSourceIsValid = true;
		return dataSourceIsValid;
	}

	/**
	 * Reads projection parameters from metadata.sgml beside the grid file. Angle brackets act as
	 * whitespace and spaces as word characters, so tag names and multi-word values such as the
	 * projection name arrive as single tokens. After the mapprojn token, the next token is the
	 * projection name. The first parallel is the fourth token after it, and each later value is
	 * two tokens after the previous one, so the tag layout must match exactly.
	 */
	public boolean readMetadata() {
		if(dataFile.getParent() == "" ) return false;
		StreamTokenizer mfInput;
		String mfName = dataFile.getParent()+File.separator+"metadata.sgml";
		try {
			mfInput = new StreamTokenizer(new BufferedReader(new FileReader(mfName)));
			mfInput.whitespaceChars('<', '<');
			mfInput.whitespaceChars('>', '>');
			mfInput.wordChars(' ',' ');
		} catch (FileNotFoundException e) {
			System.out.println("metafile not found: " + e);
			return false;
		}
		int n;
		try {
			// The first token is discarded before the search starts.
			n = mfInput.nextToken();
			while((n = mfInput.nextToken()) != StreamTokenizer.TT_EOF) {
				if(n == StreamTokenizer.TT_WORD) {
					if(mfInput.sval.equals("mapprojn"))break;
				}
			}
			n = mfInput.nextToken();
			ProjectionName = mfInput.sval;
			// Only this exact name is accepted, since SetPointsAndScalars always builds a
			// LambertConformal projection from these parameters.
			if(!"Lambert Conformal Conic".equals(ProjectionName)) {
				JOptionPane.showMessageDialog(renWin, 
						"Can only read Lambert Conformal projected grid files for now (sorry)", 
						"Error", JOptionPane.ERROR_MESSAGE);
				System.out.println("Can only handle Lambert Conformal for now");
				return false;
			}
			n = mfInput.nextToken();
			n = mfInput.nextToken();
			n = mfInput.nextToken();
			n = mfInput.nextToken();
			StandardPar1 = mfInput.nval;
			n = mfInput.nextToken();
			n = mfInput.nextToken();
			StandardPar2 = mfInput.nval;
			n = mfInput.nextToken();
			n = mfInput.nextToken();
			LongCentralMeridian = mfInput.nval;
			n = mfInput.nextToken();
			n = mfInput.nextToken();
			LatProjectionOrigin = mfInput.nval;
			n = mfInput.nextToken();
			n = mfInput.nextToken();
			FalseEasting = mfInput.nval;
			// The same FT2KM scaling is applied to the grid coordinates in SetPointsAndScalars,
			// so the subtraction there works in one unit.
			FalseEasting *= FT2KM;
			n = mfInput.nextToken();
			n = mfInput.nextToken();
			FalseNorthing = mfInput.nval;
			FalseNorthing *= FT2KM;
		} catch (IOException e) {
			System.out.println("IO Exception reading metadata file: "+mfName);
			return false;
		}
		return true;
	}

	/**
	 * Rescales each point's height by vE divided by the old factor, converting each point to
	 * lon/lat/height and back; going from 2 to 10 multiplies each stored height by 5. Scalars are
	 * untouched, so colors stay the same. The plane moves to 0.9 times the no-data height at the
	 * new factor, and points.Modified() makes the pipeline recompute on the next render.
	 */
	public void setVerticalExageration(float vE) {
		float oldVE = verticalExageration;
		double holder[];
		verticalExageration = vE;
		renWin.Render();
		renWin.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		for(int i = 0; i < (int)points.GetNumberOfPoints(); i++) {
			holder = XYZToLonLatHeight(points.GetPoint(i));
			holder[2] = (holder[2] * verticalExageration) / oldVE;
			points.SetPoint(i, LonLatHeightToXYZ(holder) );
		}
		plane.SetOrigin(LonLatHeightToXYZ((maxLon+minLon)/2., (maxLat+minLat)/2., 
					(NODATA * FT2KM * verticalExageration) * .9 ));
		plane.SetNormal(LonLatHeightToXYZ((maxLon+minLon)/2., (maxLat+minLat)/2., 
					(NODATA * FT2KM * verticalExageration) * .9 + 1.));
		points.Modified();
		renWin.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void setVerticalExageration(double vE) {
		setVerticalExageration( (float)vE );
	}
	/**
	 * Points must exist before triangles index them, and both before the actor builders call
	 * Update and count polygons; setInfo runs last because it reports those counts.
	 */
	protected void createPropAssembly() {
		mainPropAssembly = new vtkPropAssembly();

		SetPointsAndScalars();

		CreateGeometry();

		mainPropAssembly.AddPart(getLandActor());
		mainPropAssembly.AddPart(getSeaActor());
		// Both props have automatic LOD selection off, so SetLOD is run at the start of each
		// render to choose their level.
		renWin.GetRenderWindow().AddObserver("StartEvent", this, "SetLOD");
		setInfo();
	}

	/**
	 * Picks the decimated level while the window asks for more than 5 frames per second and the
	 * full level otherwise.
	 */
	public void SetLOD() {
		if(renWin.GetRenderWindow().GetDesiredUpdateRate() > 5.0 ) {
			landLODProp3D.SetSelectedLODID(landLODIDLow);
			seaLODProp3D.SetSelectedLODID(seaLODIDLow);
		} else {
			landLODProp3D.SetSelectedLODID(landLODIDHigh);
			seaLODProp3D.SetSelectedLODID(seaLODIDHigh);
		}
	}

	/**
	 * Builds the land prop from the clipper's main output. The full level strips it into triangle
	 * strips, computes normals with the feature angle, optionally cuts near the no-data height and
	 * colors 0 to max. The low level decimates the clipper output by 80% and skips normals and the
	 * cut.
	 */
	public vtkLODProp3D getLandActor() {
		vtkPolyDataMapper mp = new vtkPolyDataMapper();
		landSeaLookupTable landLut = new landSeaLookupTable(LOOKUPTABLE_LAND);
		vtkStripper strip = new vtkStripper();
		strip.SetInputConnection(clipper.GetOutputPort());
		vtkPolyDataNormals nors = new vtkPolyDataNormals();
		nors.SetInputConnection(strip.GetOutputPort());
		nors.SetFeatureAngle(featureAngle);
		// Runs the pipeline now so the polygon count for setInfo is known.
		nors.Update();
		numLandPolys = (int) nors.GetOutput().GetNumberOfPolys();
		// The plane sits at the center of the lon/lat extent, at 0.9 times the scaled no-data
		// height.
		if (cutNoDataPoints ) {
			plane.SetOrigin(LonLatHeightToXYZ((maxLon+minLon)/2., (maxLat+minLat)/2., 
						(NODATA * FT2KM * verticalExageration) * .9 ));
			plane.SetNormal(LonLatHeightToXYZ((maxLon+minLon)/2., (maxLat+minLat)/2., 
						(NODATA * FT2KM * verticalExageration) * .9 + 1.));
			vtkExtractPolyDataGeometry extract = new vtkExtractPolyDataGeometry();
			extract.SetImplicitFunction(plane);
			extract.SetInputConnection(nors.GetOutputPort());
			// With both flags off, only cells fully on the positive side of the plane are kept;
			// cells crossing it are dropped too.
			extract.ExtractBoundaryCellsOff();
			extract.ExtractInsideOff();
			mp.SetInputConnection(extract.GetOutputPort());
		} else {
			mp.SetInputConnection(nors.GetOutputPort());
		}
		mp.SetLookupTable(landLut);
		mp.SetScalarRange(0, scalarRange[1]);

		vtkDecimatePro decimate = new vtkDecimatePro();
		decimate.SetInputConnection(clipper.GetOutputPort());
		decimate.PreserveTopologyOff();
		decimate.SetTargetReduction(.80);
		vtkStripper stripLowRes = new vtkStripper();
		stripLowRes.SetInputConnection(decimate.GetOutputPort());
		vtkDataSetMapper mapperLowRes = new vtkDataSetMapper();
		mapperLowRes.SetInputConnection(stripLowRes.GetOutputPort());

		landLODProp3D = new vtkLODProp3D();
		landLODProp3D.AutomaticLODSelectionOff();
		// The second argument is the estimated render time stored for the level; selection itself
		// is manual through SetLOD.
		landLODIDHigh = landLODProp3D.AddLOD(mp, 15.);
		landLODIDLow = landLODProp3D.AddLOD(mapperLowRes, 1.);
		return landLODProp3D;
	}

	/**
	 * Same layout as getLandActor, but fed by the clipper's clipped output and colored over min to
	 * 0.
	 */
	public vtkLODProp3D getSeaActor() {
		vtkPolyDataMapper seamp = new vtkPolyDataMapper();
		vtkLookupTable seaLut = new vtkLookupTable();
		// -- set up a matte blue watery color
		seaLut.SetNumberOfColors(30);
		seaLut.SetHueRange(0.62, 0.62);
		// Thirty shades of one hue; the lowest, deepest values get full saturation at half
		// brightness, and shades lighten toward 0.
		seaLut.SetSaturationRange(1., 0.2);
		seaLut.SetValueRange(0.5, 1.);

		vtkStripper strip = new vtkStripper();
		strip.SetInputConnection(clipper.GetClippedOutputPort());
		vtkPolyDataNormals seanors = new vtkPolyDataNormals();
		seanors.SetInputConnection(strip.GetOutputPort());
		seanors.SetFeatureAngle(featureAngle);
		seanors.Update();
		numSeaPolys = (int) seanors.GetOutput().GetNumberOfPolys();
		if (cutNoDataPoints ) {
			plane.SetOrigin(LonLatHeightToXYZ((maxLon+minLon)/2., (maxLat+minLat)/2., 
						(NODATA * FT2KM * verticalExageration) * .9 ));
			plane.SetNormal(LonLatHeightToXYZ((maxLon+minLon)/2., (maxLat+minLat)/2., 
						(NODATA * FT2KM * verticalExageration) * .9 + 1.));
			vtkExtractPolyDataGeometry extract = new vtkExtractPolyDataGeometry();
			extract.SetImplicitFunction(plane);
			extract.SetInputConnection(seanors.GetOutputPort());
			extract.ExtractBoundaryCellsOff();
			extract.ExtractInsideOff();
			seamp.SetInputConnection(extract.GetOutputPort());
		} else {
			seamp.SetInputConnection(seanors.GetOutputPort());
		}
		seamp.SetLookupTable(seaLut);
		seamp.SetScalarRange(scalarRange[0], 0);

		vtkDecimatePro decimate = new vtkDecimatePro();
		decimate.SetInputConnection(clipper.GetClippedOutputPort());
		decimate.PreserveTopologyOff();
		decimate.SetTargetReduction(.80);
		vtkStripper stripLowRes = new vtkStripper();
		stripLowRes.SetInputConnection(decimate.GetOutputPort());
		vtkDataSetMapper mapperLowRes = new vtkDataSetMapper();
		mapperLowRes.SetInputConnection(stripLowRes.GetOutputPort());

		seaLODProp3D = new vtkLODProp3D();
		seaLODProp3D.AutomaticLODSelectionOff();
		seaLODIDHigh = seaLODProp3D.AddLOD(seamp, 15.);
		seaLODIDLow = seaLODProp3D.AddLOD(mapperLowRes, 1.);
		return seaLODProp3D;
	}

	/**
	 * Splits each grid cell into two triangles using row-major indices nLon*j+i, matching the
	 * order SetPointsAndScalars stored points. With nLon 750, the cell at i=0, j=0 gives (0, 750,
	 * 1) and (750, 751, 1). A 750 by 500 window gives 2 × 749 × 499 = 747,502 triangles.
	 */
	public void CreateGeometry() {
		for (int j = 0; j < (nLat - 1); j++) {
			for (int i = 0; i < (nLon - 1); i++) {
				idl.InsertNextId(nLon * j + i);
				idl.InsertNextId(nLon * (j + 1) + i);
				idl.InsertNextId(nLon * j + i + 1);
				polys.InsertNextCell(idl);
				// The id list is reused, so it must be emptied to give each cell exactly three
				// ids.
				idl.Reset();
				idl.InsertNextId(nLon * (j + 1) + i);
				idl.InsertNextId(nLon * (j + 1) + i + 1);
				idl.InsertNextId(nLon * j + i + 1);
				polys.InsertNextCell(idl);
				idl.Reset();
			}
		}
	}

	/**
	 * Reads every elevation but keeps only columns 500 to 1999 and rows 4500 to 5499, taking each
	 * point whose 1-based column and row are both even. That keeps 750 columns and 500 rows, so
	 * nLon is 750, nLat is 500, and 375,000 points are stored in row-major order by count.
	 */
	public void SetPointsAndScalars() {
		int startCol = 500;
		int endCol = 2000;
		int startRow = 4500;
		int endRow = 5500;
		int count = 0;
		int skipLon = 2;
		int skipLat = 2;
		nLon = endCol - startCol;
		nLat = endRow - startRow;
		nLon = nLon / skipLon;
		nLat = nLat / skipLat;
		System.out.println("nLon: "+nLon);
		System.out.println("nLat: "+nLat);
		System.out.println("nLon * nLat: "+nLon * nLat);
		LambertConformal proj = new LambertConformal(LatProjectionOrigin, LongCentralMeridian, StandardPar1, StandardPar2);
		LatLonPointImpl llPoint;
		double X,Y;

		// Sized up front so SetPoint and SetTuple1 can write by index.
		points.SetNumberOfPoints(nLat * nLon);
		scalars.SetNumberOfTuples(nLat * nLon);
		scalars.SetNumberOfComponents(1);

		try {
			for (int j = 0; j < NumberOfRows; j++) {
				for (int i = 0; i < NumberOfColumns; i++) {
					// Each value must be consumed to advance the tokenizer, even outside the
					// window.
					input.nextToken();
					if( (i + 1) % skipLon == 0 && (j + 1) % skipLat == 0) {
						if( i >= startCol && i < endCol ) {
							if( j >= startRow && j < endRow) {
								// Row j counts down from the top, so for the bottom row, j =
								// NumberOfRows-1, Y is YllCorner + 0.5 × CellSize, the row center;
								// X is XllCorner + (i + 0.5) × CellSize, the column center.
								Y = ( (YllCorner - .5 * CellSize) + (NumberOfRows - j) * CellSize );
								X = ( (XllCorner + .5 * CellSize) + i * CellSize );
								X *= FT2KM;
								Y *= FT2KM;
								X -= FalseEasting;
								Y -= FalseNorthing;
								llPoint = proj.projToLatLon(X,Y);

								// The extent widens to include each kept point; it later centers
								// the cutting plane and appears in setInfo.
								minLat = llPoint.getLatitude() < minLat ? llPoint.getLatitude() : minLat;
								maxLat = llPoint.getLatitude() > maxLat ? llPoint.getLatitude() : maxLat;
								minLon = llPoint.getLongitude() < minLon ? llPoint.getLongitude() : minLon;
								maxLon = llPoint.getLongitude() > maxLon ? llPoint.getLongitude() : maxLon;

								double holder = input.nval;
								// The height uses the raw value, including no-data values, so
								// those points sit deep enough for the plane cut; only the scalar
								// is replaced below.
								points.SetPoint(count, LonLatHeightToXYZ(llPoint.getLongitude(), llPoint.getLatitude(), (holder * FT2KM * verticalExageration)) );
								
								// Missing values get scalar 0, so they don't set the minimum of
								// the range used for sea colors.
								if(holder < NODATA * .9) {
									cutNoDataPoints = true;
									holder = 0.;
								}	
								scalars.SetTuple1(count, holder * FT2KM);
								count++;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println("error reading file: "+fileName);
			e.printStackTrace();
		}
		System.out.println("count: "+count);
		pd.GetBounds(dataBounds);
		// Taken after the no-data substitution, so the range covers only real elevations and those
		// zeros.
		scalarRange = pd.GetScalarRange();
		dataMin = scalarRange[0];
		dataMax = scalarRange[1];
	}
	
	/**
	 * Uses values set during loading and actor creation, so it reads correctly only after
	 * createPropAssembly; data min and max are multiplied by 1000 for the meters label.
	 */
	public void setInfo() {
		DecimalFormat dfx = new DecimalFormat("#.#");
		DecimalFormat dfxxx = new DecimalFormat("#.###");
		DecimalFormat dfxxxx = new DecimalFormat("#.####");

		info = "Puget Sound DEM from file:\n"+fileName+"\n"+
			"Vertical Exaggeration: "+verticalExageration+"\n"+
			"Number of land polygons: " + numLandPolys + "\n" +
			"Number of sea polygons: " + numSeaPolys + "\n" +
			"Feature Angle: "+dfx.format(featureAngle)+"\n" +
			"Latitude, min: "+ dfxxxx.format(minLat) + " max: " + dfxxxx.format(maxLat) +
			"\n" +
			"Longitude, min: "+ dfxxxx.format(minLon) + " max: " + dfxxxx.format(maxLon) +
			"\n" +
			"Data, min: "+ dfxxx.format(dataMin*1000.) + " meters max: " + dfxxx.format(dataMax*1000.) + " meters\n" ;
	}
}
