package gov.priretec.pmel.geoviz;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkPNGReader;
import vtk.vtkPolyDataMapper;
import vtk.vtkPropAssembly;
import vtk.vtkTexture;
import vtk.vtkTexturedSphereSource;

/**
 * The globe: a textured sphere just under the 6371 km radius, poles on z and lon 0 on +x, with
 * graticules, state/country outlines and cities that can be turned on and off.
 */
public class WireEarth extends GeoData implements GeoConstants {

	private vtkPNGReader textureReader = new vtkPNGReader();
	private vtkActor gratActor = null;
	private vtkAssembly outlineAssembly = null;
	private vtkAssembly cityAssembly = null;

	/**
	 * res is GLOBE_TEXTURE_HIGH (0) or GLOBE_TEXTURE_LOW (1).
	 */
	public WireEarth(int res) {
		setTextureFile(res);
	}

	/**
	 * The texture is a map from lon -180 at its left edge to 180 at its right, north at the top.
	 */
	public void setTextureFile(int res) {
		String name = (res == GLOBE_TEXTURE_LOW) ? "earth_low.png" : "earth_high.png";
		try {
			// VTK's reader needs a file, so the resource is copied out of the jar
			File tmp = File.createTempFile("earth", ".png");
			tmp.deleteOnExit();
			Files.copy(getClass().getResourceAsStream(name), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			textureReader.SetFileName(tmp.getPath());
		} catch (IOException e) {
			System.out.println("error reading texture: " + name);
			e.printStackTrace();
		}
	}

	public void graticulesOn() {
		if (gratActor == null)
			gratActor = Graticule.get();
		getPropAssembly().AddPart(gratActor);
	}

	public void graticulesOff() {
		if (gratActor != null)
			getPropAssembly().RemovePart(gratActor);
	}

	/**
	 * Replaces the outlines by those of the regions in flags (see StateOutline); 0 shows none.
	 */
	public void outlinesOn(int flags, String dataDir) {
		if (outlineAssembly != null)
			getPropAssembly().RemovePart(outlineAssembly);
		outlineAssembly = null;
		if (flags != 0) {
			outlineAssembly = StateOutline.get(flags, dataDir);
			getPropAssembly().AddPart(outlineAssembly);
		}
	}

	public void citiesOn() {
		if (cityAssembly == null)
			cityAssembly = CityLocations.get();
		getPropAssembly().AddPart(cityAssembly);
	}

	public void citiesOff() {
		if (cityAssembly != null)
			getPropAssembly().RemovePart(cityAssembly);
	}

	@Override
	public vtkPropAssembly doOperation(String op) {
		return null;
	}

	@Override
	public boolean loadData() {
		return true;
	}

	@Override
	protected void createPropAssembly() {
		vtkTexturedSphereSource sphere = new vtkTexturedSphereSource();
		// 6 km under the surface, so the chords of the graticule's 5-degree steps stay above it
		sphere.SetRadius(RADIUS_EARTH - 6.0);
		sphere.SetThetaResolution(72);
		sphere.SetPhiResolution(36);

		vtkPolyDataMapper sphereMapper = new vtkPolyDataMapper();
		sphereMapper.SetInputConnection(sphere.GetOutputPort());

		vtkTexture texture = new vtkTexture();
		texture.SetInputConnection(textureReader.GetOutputPort());
		texture.InterpolateOn();

		vtkActor sphereActor = new vtkActor();
		sphereActor.SetMapper(sphereMapper);
		sphereActor.SetTexture(texture);
		// the sphere's texture starts at +x: turn the map's middle (lon 0) there
		sphereActor.RotateZ(180.0);

		mainPropAssembly = new vtkPropAssembly();
		mainPropAssembly.AddPart(sphereActor);
	}

	@Override
	public void setVerticalExageration(float ve) {
		verticalExageration = ve;
	}

	@Override
	public void setVerticalExageration(double ve) {
		setVerticalExageration((float) ve);
	}
}
