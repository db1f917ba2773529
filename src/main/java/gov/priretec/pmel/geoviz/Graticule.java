/*
 * Builds one VTK actor that draws a globe grid of parallels and meridians just above the Earth's
 * radius. get fills a single vtkPoints with both families of polylines, numbering points with a
 * running count so that each cell's ids index into that shared point list. It then wraps the poly
 * data in a mapper and a thin, light blue-grey actor.
 */
package gov.priretec.pmel.geoviz;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;

public class Graticule implements GeoConstants {

	public static vtkActor get(){


		vtkPolyData pd = new vtkPolyData();
		vtkIdList idl = new vtkIdList();
		vtkCellArray lines = new vtkCellArray();
		vtkPoints points = new vtkPoints();
		vtkPolyDataMapper lineMapper = new vtkPolyDataMapper();
		vtkActor gratActor = new vtkActor();

		int nLon = 72;
		int nLat = 72;

		// 72 samples over 360 degrees give 71 steps of about 5.07 degrees, so each parallel ends
		// back at longitude 360 and closes. Meridian samples likewise run the full span from -80
		// to 80.
		double deltaLon = 360.0/(double) (nLon - 1);
		double deltaLat = 160.0/(double) (nLat - 1);

		double latitude = -80.0;
		double longitude = 0.0;

		int count = 0;
		// parallels every 10 degrees from -80 to 80
		for (int i = 0; i < 17; i++)
		{
			for (int j = 0; j < nLon; j++) 
			{
				points.InsertNextPoint(LonLatHeightToXYZ(longitude, latitude, 1.0));
				idl.InsertNextId(count);
				count++;
				longitude += deltaLon;
			}
			lines.InsertNextCell(idl);
			// InsertNextCell copies the ids, so the list is cleared here; without this, each line
			// would also contain every earlier line's points.
			idl.Reset();
			latitude += 10;
			longitude = 0.0;
		}

		latitude = -80.0;
		longitude = 0.0;
		// meridians every 15 degrees
		for (int i = 0; i < 24; i++)
		{
			for (int j = 0; j < nLat; j++) 
			{
				points.InsertNextPoint(LonLatHeightToXYZ(longitude, latitude, 1.0));
				idl.InsertNextId(count);
				count++;
				latitude += deltaLat;
			}
			lines.InsertNextCell(idl);
			idl.Reset();
			longitude += 15;
			latitude = -80.0;
		}

		pd.SetPoints(points);
		pd.SetLines(lines);
		lineMapper.SetInputData(pd);
		gratActor.SetMapper(lineMapper);
		gratActor.GetProperty().SetLineWidth(0.5f);
		gratActor.GetProperty().SetColor(0.65,0.65,0.85);

		return gratActor;

	}

	/**
	 * Uses the same geometry as GeoData's colatitude-based conversion, written directly from
	 * latitude: latitude 90 gives (0, 0, rho).
	 */
	private static double[] LonLatHeightToXYZ(double lon, double lat, double height) {
		double result[] = new double[3];

		double rho = RADIUS_EARTH + height;

		result[0] = rho * (Math.cos(D2R * lat) * Math.cos(D2R * lon));
		result[1] = rho * (Math.cos(D2R * lat) * Math.sin(D2R * lon));
		result[2] = rho * (Math.sin(D2R * lat));

		return result;
	}

}
