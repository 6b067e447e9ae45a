/*
 * Stateless helpers for cost, charge speed, direction and frame, each clamping its inputs so that
 * zero or negative values still give defined results.
 */
package com.github.prinevo.moreskills.handler.aquilar;

public final class AquilarMath{
  private AquilarMath(){}

  public static double cost(double maximum,double fraction,double multiplier){
    return Math.max(0,maximum)*Math.max(0,fraction)*Math.max(0,multiplier);
  }

  public static double charge(int ticks,int maximum,double minimumSpeed,double maximumSpeed){
    double progress=Math.min(1,(double)Math.max(0,ticks)/Math.max(1,maximum));
    // Speed grows linearly with progress, so ticks 10 of 20 between speeds 1 and 3 gives 2.
    return minimumSpeed+(Math.max(minimumSpeed,maximumSpeed)-minimumSpeed)*progress;
  }

  public static int direction(int current){
    return Math.floorMod(current+1,4);
  }

  public static int frame(int elapsed,int length){
    return Math.floorMod(elapsed,Math.max(1,length));
  }
}
