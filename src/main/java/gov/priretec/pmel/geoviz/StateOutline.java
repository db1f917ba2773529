/*
 * Builds gray outline actors of state and country boundaries on a sphere. The flag-based get adds
 * one sub-assembly per selected region. Each sub-assembly comes from the directory-based get,
 * which turns each gz file in that directory into one actor of polylines, placed at height 1 by
 * this class's own spherical conversion.
 */
package gov.priretec.pmel.geoviz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.zip.GZIPInputStream;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkCellArray;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;

public class StateOutline implements GeoConstants {

	/**
	 * A region is added only when all bits of its flag are set in flags; the checks are
	 * independent, so any combination, including none, gives one part per selected region.
	 */
	public static  vtkAssembly get (int flags, String dataDir) {
		vtkAssembly mainOutlineAssembly = new vtkAssembly();
		if( (flags & OUTLINE_STATES) == OUTLINE_STATES) {
			mainOutlineAssembly.AddPart(
					get(dataDir+File.separator+"State_Country_Boundaries/North_America/USA"));
		}
		if( (flags & OUTLINE_NA) == OUTLINE_NA) {
			mainOutlineAssembly.AddPart(
					get(dataDir+File.separator+"State_Country_Boundaries/North_America"));
		}
		if( (flags & OUTLINE_SA) == OUTLINE_SA) {
			mainOutlineAssembly.AddPart(
					get(dataDir+File.separator+"State_Country_Boundaries/Central_South_America"));
		}
		if( (flags & OUTLINE_AFRICA) == OUTLINE_AFRICA) {
			mainOutlineAssembly.AddPart(
					get(dataDir+File.separator+"State_Country_Boundaries/Africa"));
		}
		if( (flags & OUTLINE_ASIA) == OUTLINE_ASIA) {
			mainOutlineAssembly.AddPart(
					get(dataDir+File.separator+"State_Country_Boundaries/Asia"));
		}
		if( (flags & OUTLINE_AUS) == OUTLINE_AUS) {
			mainOutlineAssembly.AddPart(
					get(dataDir+File.separator+"State_Country_Boundaries/Australasia"));
		}
		if( (flags & OUTLINE_EUROPE) == OUTLINE_EUROPE) {
			mainOutlineAssembly.AddPart(
					get(dataDir+File.separator+"State_Country_Boundaries/Europe-EU"));
		}
		if( (flags & OUTLINE_ANT) == OUTLINE_ANT) {
			mainOutlineAssembly.AddPart(
					get(dataDir+File.separator+"State_Country_Boundaries/Misc"));
		}

		return mainOutlineAssembly;
	}

	/**
	 * Makes one actor per gz file in the directory. If the directory can't be listed, the assembly
	 * comes back empty. A file that can't be read is skipped.
	 */
	public static vtkAssembly get(String inFileName) {
		vtkAssembly outlineAssembly = new vtkAssembly();
                GZFileFilter gzFileFilter = new GZFileFilter();
		File dir = new File(inFileName);
		// Only names ending in gz are listed; list returns null when the directory can't be read,
		// leaving the assembly empty.
		String[] gzFiles = dir.list(gzFileFilter);
		if(gzFiles != null) {
		for(int i = 0; i < gzFiles.length; i++) {
		vtkPoints points = new vtkPoints();
			vtkCellArray lines = new vtkCellArray();
			vtkIdList idl = new vtkIdList();
			vtkPolyData pd = new vtkPolyData();
			vtkPolyDataMapper outlineMapper = new vtkPolyDataMapper();
			vtkActor outlineActor = new vtkActor();

			try {
				BufferedReader gzipReader =
					new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(inFileName+File.separator+
									gzFiles[i]))));
				StreamTokenizer input = new StreamTokenizer(gzipReader);
				input.wordChars('_', '_');
				int type;
				// Ids index this file's own vtkPoints, so they restart at 0 for each file.
				int count = 0;
				boolean firstTime = true;
				// Each record starts with a number taken as longitude. If the next token is a
				// word, it marks a new line: the token after it is discarded, and the polyline so
				// far is closed unless this is the first marker. Otherwise that token is the
				// latitude and the point gets the next id.
				while( (type = input.nextToken()) != StreamTokenizer.TT_EOF ) {
					double lon = input.nval;
					if( (type = input.nextToken()) == StreamTokenizer.TT_WORD) {
						type = input.nextToken();
						if(!firstTime) {
							lines.InsertNextCell(idl);
							idl.Reset();
						}
						firstTime = false;
						continue;
					}
					double lat = input.nval;
					points.InsertNextPoint( 
							LonLatHeightToXYZ(lon, lat, 1.) );
					idl.InsertNextId(count);
					count++;
				}
				// Closes the last polyline, which no marker follows.
				lines.InsertNextCell(idl);
				gzipReader.close();

			} catch (Exception e) {
				System.out.println("error reading gzipped file: "+inFileName);
				e.printStackTrace();
				continue;
			}
			pd.SetPoints(points);
			pd.SetLines(lines);

			outlineMapper.SetInputData(pd);

			outlineActor.SetMapper(outlineMapper);
			outlineActor.GetProperty().SetColor(.8, .8, .8);
			outlineAssembly.AddPart(outlineActor);
		}
		}
		return outlineAssembly;
	}
	/**
	 * Maps to Earth-centered Cartesian on a sphere of radius RADIUS_EARTH plus height: lon 0, lat
	 * 0 gives (rho, 0, 0) and lat 90 gives (0, 0, rho).
	 */
	public static double[] LonLatHeightToXYZ(double lon, double lat, double height) {
		double result [] = new double[3];
		double rho = RADIUS_EARTH + height;
		// degrees to radians
		result[0] = rho * (Math.cos(lat * D2R) *
		Math.cos(lon * D2R));
		result[1] = rho * (Math.cos(lat * D2R) *
		Math.sin(lon * D2R));
		result[2] = rho * Math.sin(lat * D2R);
		return result;
	}

    /**
     * Accepts any name ending in gz, so both .gz and .tgz names pass.
     */
    private static class GZFileFilter implements FilenameFilter {
        public GZFileFilter() {
        }
      public boolean accept( File dir, String name ) {
        return ( name.endsWith( "gz" ));
      }

    }
}
