package com.pelritec.oddbods;

public final class Manifest
{
  /** Permissions declared by the application. */
  public static final class permission
  {
    /**
     * The full permission name is the application package followed by ".permission.C2D_MESSAGE".
     */
    public static final java.lang.String C2D_MESSAGE = "com.pelritec.oddbods.permission.C2D_MESSAGE";
  }
}
