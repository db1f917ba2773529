/*
 * Prints a VTK camera's position, focal point and view-up vector to standard output, one component
 * per line. The camera given at construction is read on every call, so the output shows its state
 * at that moment.
 */
package gov.priretec.pmel.oceangis;

import vtk.vtkCamera;

public class SpitCameraInfo {
   private vtkCamera camera = null; 
 
    public SpitCameraInfo(vtkCamera cam) {
        camera = cam;
        
    }
    /**
     * Prints "UserMethod:", then x, y and z for each of the three camera vectors in turn.
     */
    public void spitInfo(){
        // Each Get returns a new array, which is printed before the next read.
        double[] position;
        
        System.out.println( "UserMethod:");
		position = camera.GetPosition();
		System.out.println( "Pos x: " +  position[0] );
		System.out.println( "Pos y: " +  position[1] );
		System.out.println( "Pos z: " +  position[2] );
		position = camera.GetFocalPoint();
		System.out.println( "Foc x: " +  position[0] );
		System.out.println( "Foc y: " +  position[1] );
		System.out.println( "Foc z: " +  position[2] );
		position = camera.GetViewUp();
		System.out.println( "View x: " +  position[0] );
		System.out.println( "View y: " +  position[1] );
		System.out.println( "View z: " +  position[2] );
	}

     
}
