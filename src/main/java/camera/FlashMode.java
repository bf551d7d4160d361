package camera;

/**
 * The scanner's flash setting chosen from the menu. AUTO lets the light sensor switch the torch.
 */
public enum FlashMode {
    AUTO, ON, OFF;

    public static FlashMode getCurrent() {
        return CameraConfiguration.flashMode;
    }
}
