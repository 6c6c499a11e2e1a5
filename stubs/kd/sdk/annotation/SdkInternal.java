package kd.sdk.annotation;

import java.lang.annotation.Documented;

/**
 * Stand-in for the platform SDK's marker of members meant for the platform's own use.
 */
@Documented
public @interface SdkInternal {
}
