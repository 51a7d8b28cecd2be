package merlin.manip;

public class RotateManip {
}
