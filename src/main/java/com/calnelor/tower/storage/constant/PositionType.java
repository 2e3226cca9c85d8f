/*
 * Names the nine cells of a three-by-three grid, listed row by row from top left, each with a
 * lowercase code and a Chinese label.
 */
package com.calnelor.tower.storage.constant;

public enum PositionType {
   NW("nw", "左上"),
   NORTH("north", "中上"),
   NE("ne", "右上"),

   WEST("west", "左中"),
   CENTER("center", "中部"),
   EAST("east", "右中"),

   SW("sw", "左下"),
   SOUTH("south", "中下"),
   SE("se", "右下");

   private String type;
   private String desc;

   PositionType(String type, String desc) {
      this.type = type;
      this.desc = desc;
   }

    public String value(){
        return type;
   }

   public String desc(){
        return desc;
   }
}
