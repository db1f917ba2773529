package gov.priretec.pmel.oceangis;

import gov.priretec.pmel.geoviz.GeoConstants;
import gov.priretec.pmel.geoviz.GeoData;
import gov.priretec.pmel.guiswing.MovieControl;
import gov.priretec.pmel.guiswing.SwingWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.text.DecimalFormat;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

import vtk.vtkActor;
import vtk.vtkCellArray;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkLookupTable;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkPolyDataReader;
import vtk.vtkPropAssembly;
import vtk.vtkStripper;
import vtk.vtkTIFFReader;
import vtk.vtkTexture;

public class AonaeTsunami extends GeoData implements GeoConstants {
  private vtkActor topoActor;
  private vtkActor waveActor;
  private vtkActor boxActor;
  
  private vtkPolyDataMapper waveMapper;
  private vtkPolyData[] wavePD;
  private vtkCellArray polys;
  private vtkIdList idl;
  private vtkLookupTable lut;
  private MovieControl movieControl;
  private boolean dataSourceIsValid = false;
  private SwingWorker worker;
  private volatile boolean workerCanceled = false;
  private volatile boolean workerRunning = false;
  private String subDir = "tsunami";
  private String[] gzFiles;
  private int nLon;
  private int nLat;
  private double[] lonArray;
  private double[] latArray;
  private double dataMin;
  private double dataMax;
  private int minutes = 4;
  private int seconds = 0;
  
  //The constructor sets minLon/Lat, ToolList, the time steps
  //and the movie control
  public AonaeTsunami() {
    minLon = 139.4;
    minLat = 41.9955;
    ToolList = new Vector<String>(); 
    // fill the tool list with the tools to be accessed by the GUI
    ToolList.add("Animate");
    timeStep = 1;
    timeStepMax = 240; 
    
    // One surface per time step, each two seconds of model time apart.
    wavePD = new vtkPolyData[timeStepMax];
    waveActor = new vtkActor();
    topoActor = new vtkActor();
    lut = new vtkLookupTable();
    lut.SetNumberOfColors(256);
    lut.SetHueRange(0.62, 0.62);
    lut.SetValueRange(0.26, 1.0);
    lut.SetSaturationRange(1.0, 0.3);
   
    movieControl = new MovieControl();
    movieControl.setControl(this);
    movieControl.setLocationRelativeTo(renWin);
    movieControl.setLengthAndLabel(timeStepMax, "Wave Height");
  }

  //shows the movie control for the Animate tool
  public vtkPropAssembly doOperation(String toolName) {
    if(toolName == "Animate") {
      movieControl.setVisible(true);
    }
    return null;
  }
  
  //check if the tsunami model files are available
  public boolean loadData() {
    //display a popup in the case the data is not available
    dataDir = dataDir+File.separator+subDir;
    GZFileFilter gzFileFilter = new GZFileFilter();
    File dir = new File(dataDir);
    gzFiles = dir.list(gzFileFilter);
    if(gzFiles != null) {
      dataSourceIsValid = true;
    }
    else {
      JOptionPane.showMessageDialog(renWin, "Tsunami model files not found\n"+
        "Please download OceanGIS data from\n"+
        "http://data-download.example/",
        "Error",
        JOptionPane.ERROR_MESSAGE);
      }
      
    return dataSourceIsValid;
  }

  //creates the vtkPropAssembly mainPropAssembly using the created data actors
  protected void createPropAssembly() {
    mainPropAssembly = new vtkPropAssembly();
    // createTopo must run first, because it sets maxLon and maxLat for the compass position and
    // lonArray, latArray and polys for the wave surfaces.
    createTopo();
    // Without the topography grid there is nothing to draw, so the object is dropped.
    if (!dataSourceIsValid) return;
    mainPropAssembly.AddPart(topoActor);
    mainPropAssembly.AddPart(createCompassRose());
    createFirstTimeActor();
    mainPropAssembly.AddPart(waveActor);
    createAlOtherTimeActors();
  }

 //set vertical Exagetation
  public void setVerticalExageration(double vE) {
    setVerticalExageration((float) vE);
  }
  
  public void setVerticalExageration(float vE) {
    verticalExageration = vE;
    renWin.Render();
    // The worker shares the minutes and seconds counters and the nLon and nLat fields with
    // createSurface. It must have stopped before the counters are reset, or the file sequence
    // would be mixed between the two passes.
    workerCanceled = true; //stop workers
    worker.interrupt(); //stop workers sleep
    while(workerRunning) {
    }
    workerCanceled = false;
    // Reuses lonArray, latArray and polys from the earlier createTopo call. The grid is the same,
    // so only the heights change.
    createFirstTimeActor();
    // need to re-create Topo
    createTopo();
    topoActor.Modified();
    renWin.Render();
    createAlOtherTimeActors();
    renWin.Render();
  }
  
  public void setTimeStep(int tstep) {
    // Out-of-range steps, and steps the worker has not loaded yet, are ignored and the current
    // surface stays shown.
    if (tstep >= 0 && tstep < timeStepMax && wavePD[tstep] != null) {
      timeStep = tstep;
      waveMapper.SetInputData(wavePD[timeStep]);
      renWin.Render();
    }
  }
  
  public vtkActor createCompassRose() {
    // Places the rose 10% in from the east and south edges of the data bounds.
    double lon = maxLon - 0.1*(maxLon-minLon);
    double lat = minLat + 0.1*(maxLat-minLat);
    vtkPolyDataReader pdR = new vtkPolyDataReader();
    pdR.SetFileName(dataDir+File.separator+"compass.vtk");
    
    vtkPolyDataNormals normals = new vtkPolyDataNormals();
    normals.SetInputConnection(pdR.GetOutputPort());
    normals.SetFeatureAngle(100);
    vtkPolyDataMapper Mapper = new vtkPolyDataMapper();
    Mapper.SetInputConnection(normals.GetOutputPort());
    vtkActor Actor = new vtkActor();
    Actor.SetMapper(Mapper);
    Actor.SetScale(0.25, 0.25, 0.25);
    Actor.SetPosition(LonLatHeightToXYZ(lon, lat, 0));
    Actor.RotateWXYZ(lon + 90.0, 0.0, 0.0, 1.0);
    Actor.RotateX(90.0 - lat);
    
    return Actor;
  }
  
  public vtkActor createBox() {
    return new vtkActor();
  }
 
  //creates a texture for the topography
  //assembles vtk Actor for the topography surface 
  public void createTopo() {
    vtkPoints topopoints = new vtkPoints();
    polys = new vtkCellArray();
    idl = new vtkIdList();
    vtkPolyData pd = new vtkPolyData();
    vtkPolyDataMapper mapper = new vtkPolyDataMapper();
    vtkPolyDataNormals tnormals = new vtkPolyDataNormals();
    vtkFloatArray tCoords = new vtkFloatArray();
    vtkTIFFReader tr = new vtkTIFFReader();
    vtkTexture texture = new vtkTexture();
    
    //read in topo data from gzipped text file
    try {
      BufferedReader gzipReader = new BufferedReader(
        new InputStreamReader((new GZIPInputStream(
          new FileInputStream(dataDir+File.separator+"topo.dat.gz")))));
      StreamTokenizer input = new StreamTokenizer(gzipReader);
      input.nextToken();
      nLon = (int) input.nval;
      input.nextToken();
      nLat = (int) input.nval;
      lonArray = new double[nLon];
      latArray = new double[nLat];
      // skip three header tokens before the longitudes
      input.nextToken();
      input.nextToken();
      input.nextToken();
      for(int i = 0; i < nLon; i++) {
        input.nextToken();
        // Offsets are divided by 111000. For example, a token of 11100 places the point 0.1
        // degrees from minLon.
        lonArray[i] = minLon+(input.nval/111000);
      }
      maxLon = lonArray[nLon-1];
      // skip three header tokens before the latitudes
      input.nextToken();
      input.nextToken();
      input.nextToken();
      for(int i = 0; i < nLat; i++) {
        input.nextToken();
        latArray[i] = minLat+(input.nval/111000);
      }
      maxLat = latArray[nLat-1];          
      //populate the point array
      topopoints.SetNumberOfPoints(nLon*nLat);
      // allocate texture coordinates
      tCoords.SetNumberOfComponents(2);
      tCoords.SetNumberOfTuples(nLon*nLat);
      int count = 0;
      // Texture coordinates run from 0 to 1 across the grid, so nLon = 5 gives steps of 0.25. At
      // least two columns and two rows are needed, or the step is infinite.
      double deltaS = 1.0/(nLon-1);
      double deltaR = 1.0/(nLat-1);
      double r = 0.0;
      for(int j = 0; j < nLat; j++) {
        double s = 0.0;
        for(int i = 0; i < nLon; i++) {
          input.nextToken();
          topopoints.InsertPoint(count, LonLatHeightToXYZ(lonArray[i], 
            latArray[j], (verticalExageration*input.nval)/1000000 ));
          tCoords.SetTuple2(count, s, r);
          s += deltaS;
          count++;
        }
        r += deltaR;
      }
      
      //populate cell array
      for(int j = 0; j < nLat-1; j++) {
        for(int i = 0; i < nLon-1; i++) {
          idl.InsertNextId(nLon*j+i);
          idl.InsertNextId(nLon*j+i+1);
          idl.InsertNextId(nLon*(j+1)+i);
          polys.InsertNextCell(idl);
          idl.Reset();
          idl.InsertNextId(nLon*(j+1)+i);
          idl.InsertNextId(nLon*j+i+1);
          idl.InsertNextId(nLon*(j+1)+i+1);
          polys.InsertNextCell(idl);
          idl.Reset();
        }
      }
      //set all data structures
      pd.SetPoints(topopoints);
      pd.SetPolys(polys);
      pd.GetPointData().SetTCoords(tCoords);

      pd.GetBounds(dataBounds);
      tnormals.SetInputData(pd);
      tnormals.SetFeatureAngle(100);
      mapper.SetInputConnection(tnormals.GetOutputPort());
      
      //set the texture up
      tr.SetFileName(dataDir+File.separator+"topoTex.tiff");
      texture.SetInputConnection(tr.GetOutputPort());
      texture.InterpolateOff();
      texture.RepeatOff();
      
      topoActor.SetMapper(mapper);
      topoActor.SetTexture(texture);
      gzipReader.close();
    }
    catch (Exception e) {
      System.out.println("error reading gzipped file in: "+dataDir);
      e.printStackTrace();
      JOptionPane.showMessageDialog(renWin, "Error reading the tsunami topography file:\n"+
        dataDir+File.separator+"topo.dat.gz", "Error", JOptionPane.ERROR_MESSAGE);
      dataSourceIsValid = false;
    }
  }
  
  //creates a vtkPolyData surface from the next time step file;
  //the file name follows the minutes/seconds counters, which advance by 2 seconds per call
  public vtkPolyData createSurface(int t) {
    vtkPoints points = new vtkPoints();
    vtkFloatArray scalars = new vtkFloatArray();
    vtkPolyData pd = new vtkPolyData();
    vtkPolyDataNormals normals = new vtkPolyDataNormals();
    vtkStripper strip = new vtkStripper();
    DecimalFormat dfxx = new DecimalFormat("##");
    DecimalFormat dfx = new DecimalFormat("#");
    String fn;
    
    // Minutes and seconds are zero-padded to two digits. For example, 4 minutes and 2 seconds
    // gives 00h04m02s.gz.
    if (seconds < 10 && minutes < 10) {
      fn =  new String(dataDir+File.separator+"00h0"+
        dfx.format(minutes)+"m0"+dfx.format(seconds)+"s.gz");
    } else if (seconds < 10 && minutes > 9) {
      fn =  new String(dataDir+File.separator+"00h"+
        dfxx.format(minutes)+"m0"+dfx.format(seconds)+"s.gz");
    } else if (seconds > 9 && minutes < 10) {
      fn =  new String(dataDir+File.separator+"00h0"+
        dfx.format(minutes)+"m"+dfxx.format(seconds)+"s.gz");
    } else {
      fn =  new String(dataDir+File.separator+"00h"+
        dfxx.format(minutes)+"m"+dfxx.format(seconds)+"s.gz");
    }
    // The file name is built from the minutes and seconds counters, not from t. Each call moves
    // two seconds on, and at 60 seconds it rolls over to the next minute. Starting from 04m00s,
    // the 240 steps run from 00h04m00s.gz to 00h11m58s.gz.
    seconds++;
    seconds++;
    if (seconds > 59) {
      seconds = 0;
      minutes++;
    }
    //read in wave data from gzipped text file
    try {
      BufferedReader gzipReader = new BufferedReader(
              new InputStreamReader((new GZIPInputStream(
              new FileInputStream(fn)))));
      StreamTokenizer input = new StreamTokenizer(gzipReader);
      input.nextToken();
      nLon = (int) input.nval;
      input.nextToken();
      nLat = (int) input.nval;
      // skip the longitude header and values
      input.nextToken();
      input.nextToken();
      input.nextToken();
      for(int i = 0; i < nLon; i++) {
        input.nextToken();
      }
      // skip the latitude header and values
      input.nextToken();
      input.nextToken();
      input.nextToken();
      for(int i = 0; i < nLat; i++) {
        input.nextToken();
      }
      //populate the point array
      points.SetNumberOfPoints(nLon*nLat);
      // read in wave height scalars
      scalars.SetNumberOfTuples(nLon*nLat);
      scalars.SetNumberOfComponents(1);
      int count = 0;
      for(int j = 0; j < nLat; j++) {
        for(int i = 0; i < nLon; i++) {
          input.nextToken();
          points.InsertPoint(count, LonLatHeightToXYZ(lonArray[i], 
          latArray[j], (verticalExageration*input.nval)/1000000  ));
          count++;
        }
      }
      // The scalar block follows the height block in the same row-major order.
      count = 0;
      for(int j = 0; j < nLat; j++) {
        for(int i = 0; i < nLon; i++) {
          input.nextToken();
          scalars.SetTuple1(count, input.nval);
          count++;
        }
       }
      gzipReader.close();
      //set all data structures
      pd.SetPoints(points);
      pd.GetPointData().SetScalars(scalars);
      // Shares the topography triangulation, so each time-step file must have the same nLon by
      // nLat grid as topo.dat.gz.
      pd.SetPolys(polys);
      normals.SetInputData(pd);
      normals.SetFeatureAngle(100);
      strip.SetInputConnection(normals.GetOutputPort());
      strip.Update();
    }
    catch (Exception e) {
      System.out.println("error reading gzipped files in: "+dataDir);
      e.printStackTrace();
    }
    vtkPolyData surface = new vtkPolyData();
    surface.DeepCopy(strip.GetOutput());
    return surface;
  }
  
  //builds the vtkPolyData surface and actor for the initial time step
  public void createFirstTimeActor() {
    // restart the file sequence at the first time step
    minutes = 4;
    seconds = 0;
    wavePD[0] = createSurface(0);
    waveMapper = new vtkPolyDataMapper();
    waveMapper.SetInputData(wavePD[0]);
    waveMapper.SetLookupTable(lut);
    // Wave heights from 0 to 10 span the lookup table. Lower values are darker and more saturated
    // at a fixed hue.
    waveMapper.SetScalarRange(0.0,10.0);
    waveActor.SetMapper(waveMapper);
    setInfo();
  }
  
  //uses SwingWorker to load in remaining time steps
  public void  createAlOtherTimeActors() {
    //Create the rest of the time step surfaces using SwingWorker
    //so the rest of the GUI can be used in the meantime.
    worker = new SwingWorker() {
      public Object construct() {
        int t=1;
        // Stops early when workerCanceled is set. Slots not yet reached keep their previous
        // surface.
        while(!workerCanceled && t < timeStepMax) {
          wavePD[t] = createSurface(t);
          t++;
        }
        workerRunning = false;
        // Runs on the worker thread once loading ends or is cancelled.
        setInfo();
        return null;
      }
      public void finished() {
        // construct() has cleared workerRunning. This runs later on the event thread, perhaps after
        // a newer worker has started, so it leaves that worker's flag alone.
      }
    };
    // Set before the thread starts, so an exaggeration change that comes first still waits for it.
    workerRunning = true;
    worker.start();
  }
  
  private static class GZFileFilter implements FilenameFilter {
    public GZFileFilter() {
    }
    
    public boolean accept(File dir, String name) {
      // Matches any name ending in "gz", with or without a dot.
      return name.endsWith("gz");
    }
  }
  
  private void setInfo() {
    DecimalFormat dfxxxx = new DecimalFormat("#.####");
    info = new String("Tsunami inundation model from files in:\n"+
    dataDir+"\n"+
    "Vertical Exaggeration: "+verticalExageration+"\n"+
    "Latitude, min: "+dfxxxx.format(minLat)+" max: "+dfxxxx.format(maxLat)+"\n"+
    "Longitude, min: "+dfxxxx.format(minLon)+" max: "+dfxxxx.format(maxLon)+"\n");
  }
  
  //disposes the movie control
  public void delete() {
    movieControl.dispose();
  }
}
