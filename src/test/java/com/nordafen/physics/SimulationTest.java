package com.nordafen.physics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
	/** A free point of mass 2 at the origin. */
	private static class Point extends AbstractPoint3D {
		float x, y, z;

		@Override public float getX() { return x; }
		@Override public float getY() { return y; }
		@Override public float getZ() { return z; }
		@Override public float getMass() { return 2f; }
		@Override public void setPosition(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
	}

	@Test
	public void pointMovesUnderAForceAndKeepsItsVelocity() {
		Point point = new Point();
		Simulation simulation = new Inertia(new Simulation.Updater[] { point }, 1f, 0);

		// Force 4 on mass 2 over a 0.1 s step moves it 0.5 * 0.01 / 2 * (4 / 2) = 0.005 along x.
		point.applyForce(4f, 0f, 0f);
		simulation.step(100_000_000L);
		assertEquals(0.005f, point.x, 1e-6f);

		// With the force gone the point keeps its velocity: another 0.005 per step.
		point.setOffset(0f, 0f, 0f);
		simulation.step(100_000_000L);
		assertEquals(0.010f, point.x, 1e-6f);
		assertEquals(0f, point.y, 0f);
		assertEquals(0f, point.z, 0f);
	}
}
