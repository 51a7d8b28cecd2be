package common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class IElevatorTimingModelTest {
    @Test
    void accelModelReachesTopSpeedOnLongRuns() {
        // half of 10 m: 2.083 s accelerating over 2.604 m, then 2.396 m at 2.5 m/s
        assertEquals(2 * (2.5 / 1.2 + (5 - 0.5 * 2.5 * 2.5 / 1.2) / 2.5), IElevatorTimingModel.DEF_MODEL.getTime(10), 1e-9);
        // Time depends only on the size of the distance, so the run down takes as long as the run
        // up.
        assertEquals(IElevatorTimingModel.DEF_MODEL.getTime(10), IElevatorTimingModel.DEF_MODEL.getTime(-10), 1e-12);
    }

    @Test
    void accelModelShortRunNeverReachesTopSpeed() {
        // 2 m: accelerate over 1 m (t = sqrt(2 d / a)), decelerate over the other
        assertEquals(2 * Math.sqrt(2 * 1 / 1.2), IElevatorTimingModel.DEF_MODEL.getTime(2), 1e-9);
        // no jump where the car just reaches its top speed
        double edge = 2 * 0.5 * 2.5 * 2.5 / 1.2;
        // edge is 2 × ½ × 2.5² / 1.2 ≈ 5.21 m, the shortest run that just reaches 2.5 m/s; times
        // on either side must agree within 1e-6.
        assertEquals(IElevatorTimingModel.DEF_MODEL.getTime(edge + 1e-9), IElevatorTimingModel.DEF_MODEL.getTime(edge - 1e-9), 1e-6);
        assertEquals(0.0, IElevatorTimingModel.DEF_MODEL.getTime(0), 0);
    }

    @Test
    void velModelAndDistModel() {
        // 10 m at 2.5 m/s is 4 s whatever the sign.
        assertEquals(4.0, new IElevatorTimingModel.VelModel(2.5).getTime(-10), 1e-12);
        IElevatorTimingModel.DistModel dm = new IElevatorTimingModel.DistModel(Map.of(3.5, 9.0), 2.0);
        // A distance just past the 3.5 m entry still gets that entry's 9 s exactly.
        assertEquals(9.0, dm.getTime(3.50001), 0);
        // A distance without an entry uses the speed: 4 m at 2 m/s is 2 s.
        assertEquals(2.0, dm.getTime(-4), 1e-12);
    }
}
