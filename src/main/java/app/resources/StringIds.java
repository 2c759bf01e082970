package app.resources;

/**
 * Holder class for resource identifiers.
 */
public final class StringIds {

  /**
   * Each name ends with its value in hexadecimal, and all values share the high half 0x7f13, so a
   * value is 2131951616 plus the low four hex digits. For example, 0x0693 is 1683, and 2131951616
   * + 1683 = 2131953299. Keep name and value matching when editing. Being static final int
   * literals, these are compile-time constants copied into each class that reads them, so a
   * changed value only takes effect there after recompiling.
   */
  public static final int stringId7f130693 = 2131953299;

  public static final int stringId7f130702 = 2131953410;

  public static final int stringId7f130786 = 2131953542;

  public static final int stringId7f130694 = 2131953300;

  public static final int stringId7f130703 = 2131953411;

  public static final int stringId7f130787 = 2131953543;

  public static final int stringId7f130695 = 2131953301;

  public static final int stringId7f130704 = 2131953412;

  public static final int stringId7f130788 = 2131953544;

  public static final int stringId7f130696 = 2131953302;

  public static final int stringId7f130705 = 2131953413;

  public static final int stringId7f13078a = 2131953546;

  public static final int stringId7f130697 = 2131953303;

  public static final int stringId7f130706 = 2131953414;

  public static final int stringId7f13078c = 2131953548;

  public static final int stringId7f130698 = 2131953304;

  public static final int stringId7f130708 = 2131953416;

  public static final int stringId7f13078d = 2131953549;

  public static final int stringId7f130699 = 2131953305;

  public static final int stringId7f13070d = 2131953421;

  public static final int stringId7f13078f = 2131953551;

  public static final int stringId7f13069a = 2131953306;

  public static final int stringId7f13070e = 2131953422;

  public static final int stringId7f13079a = 2131953562;

  public static final int stringId7f13069c = 2131953308;

  public static final int stringId7f130716 = 2131953430;

  public static final int stringId7f13079b = 2131953563;

  public static final int stringId7f13069d = 2131953309;

  public static final int stringId7f130717 = 2131953431;

  public static final int stringId7f13079c = 2131953564;

  public static final int stringId7f13069e = 2131953310;

  public static final int stringId7f130718 = 2131953432;

  public static final int stringId7f13079f = 2131953567;

  public static final int stringId7f13069f = 2131953311;

  public static final int stringId7f130719 = 2131953433;

  public static final int stringId7f1307a0 = 2131953568;

  public static final int stringId7f1306a0 = 2131953312;

  public static final int stringId7f13071a = 2131953434;

  public static final int stringId7f1307a1 = 2131953569;

  public static final int stringId7f1306a1 = 2131953313;

  public static final int stringId7f13071d = 2131953437;

  public static final int stringId7f1307a3 = 2131953571;

  public static final int stringId7f1306a2 = 2131953314;

  public static final int stringId7f13071e = 2131953438;

  public static final int stringId7f1307a4 = 2131953572;

  public static final int stringId7f1306a3 = 2131953315;

  public static final int stringId7f130722 = 2131953442;

  public static final int stringId7f1307a6 = 2131953574;

  public static final int stringId7f1306a6 = 2131953318;

  public static final int stringId7f130723 = 2131953443;

  public static final int stringId7f1307a7 = 2131953575;

  public static final int stringId7f1306b0 = 2131953328;

  public static final int stringId7f130726 = 2131953446;

  public static final int stringId7f1307a8 = 2131953576;

  public static final int stringId7f1306b1 = 2131953329;

  public static final int stringId7f130727 = 2131953447;

  public static final int stringId7f1307a9 = 2131953577;

  public static final int stringId7f1306b5 = 2131953333;

  public static final int stringId7f130728 = 2131953448;

  public static final int stringId7f1307ab = 2131953579;

  public static final int stringId7f1306b7 = 2131953335;

  public static final int stringId7f130729 = 2131953449;

  public static final int stringId7f1307ad = 2131953581;

  public static final int stringId7f1306bd = 2131953341;

  public static final int stringId7f130735 = 2131953461;

  public static final int stringId7f1307ae = 2131953582;

  public static final int stringId7f1306c0 = 2131953344;

  public static final int stringId7f13073f = 2131953471;

  public static final int stringId7f1307af = 2131953583;

  public static final int stringId7f1306c2 = 2131953346;

  public static final int stringId7f130740 = 2131953472;

  public static final int stringId7f1306c3 = 2131953347;

  public static final int stringId7f130745 = 2131953477;

  public static final int stringId7f1306c4 = 2131953348;

  public static final int stringId7f130750 = 2131953488;

  /**
   * Declaration order is not numeric order. This is the lowest entry, 0x0667 = 1639 above the
   * 2131951616 base, giving 2131953255, yet it appears mid-class. Do not assume the fields are
   * sorted when searching or inserting.
   */
  public static final int stringId7f130667 = 2131953255;

  public static final int stringId7f1306c6 = 2131953350;

  public static final int stringId7f130751 = 2131953489;

  public static final int stringId7f130669 = 2131953257;

  public static final int stringId7f1306c9 = 2131953353;

  public static final int stringId7f130752 = 2131953490;

  public static final int stringId7f13066b = 2131953259;

  public static final int stringId7f1306ca = 2131953354;

  public static final int stringId7f130753 = 2131953491;

  public static final int stringId7f13066e = 2131953262;

  public static final int stringId7f1306cb = 2131953355;

  public static final int stringId7f130754 = 2131953492;

  public static final int stringId7f130671 = 2131953265;

  public static final int stringId7f1306cf = 2131953359;

  public static final int stringId7f130756 = 2131953494;

  public static final int stringId7f130675 = 2131953269;

  public static final int stringId7f1306d1 = 2131953361;

  public static final int stringId7f130757 = 2131953495;

  public static final int stringId7f130676 = 2131953270;

  public static final int stringId7f1306db = 2131953371;

  public static final int stringId7f13075a = 2131953498;

  public static final int stringId7f130677 = 2131953271;

  public static final int stringId7f1306df = 2131953375;

  public static final int stringId7f13075c = 2131953500;

  public static final int stringId7f130679 = 2131953273;

  public static final int stringId7f1306e3 = 2131953379;

  public static final int stringId7f13075d = 2131953501;

  public static final int stringId7f13067a = 2131953274;

  public static final int stringId7f1306e7 = 2131953383;

  public static final int stringId7f13075e = 2131953502;

  public static final int stringId7f13067b = 2131953275;

  public static final int stringId7f1306ea = 2131953386;

  public static final int stringId7f13075f = 2131953503;

  public static final int stringId7f13067c = 2131953276;

  public static final int stringId7f1306ec = 2131953388;

  public static final int stringId7f130760 = 2131953504;

  public static final int stringId7f13067d = 2131953277;

  public static final int stringId7f1306ee = 2131953390;

  public static final int stringId7f130761 = 2131953505;

  public static final int stringId7f13067e = 2131953278;

  public static final int stringId7f1306f0 = 2131953392;

  public static final int stringId7f130764 = 2131953508;

  public static final int stringId7f13067f = 2131953279;

  public static final int stringId7f1306f1 = 2131953393;

  public static final int stringId7f13076c = 2131953516;

  public static final int stringId7f130680 = 2131953280;

  public static final int stringId7f1306f4 = 2131953396;

  public static final int stringId7f13076d = 2131953517;

  public static final int stringId7f130681 = 2131953281;

  public static final int stringId7f1306f6 = 2131953398;

  public static final int stringId7f130770 = 2131953520;

  public static final int stringId7f130682 = 2131953282;

  public static final int stringId7f1306f7 = 2131953399;

  public static final int stringId7f130771 = 2131953521;

  public static final int stringId7f130687 = 2131953287;

  public static final int stringId7f1306f9 = 2131953401;

  public static final int stringId7f130772 = 2131953522;

  public static final int stringId7f130688 = 2131953288;

  public static final int stringId7f1306fa = 2131953402;

  public static final int stringId7f130773 = 2131953523;

  public static final int stringId7f13068d = 2131953293;

  public static final int stringId7f1306fb = 2131953403;

  public static final int stringId7f130779 = 2131953529;

  public static final int stringId7f13068e = 2131953294;

  public static final int stringId7f1306fc = 2131953404;

  public static final int stringId7f13077a = 2131953530;

  public static final int stringId7f13068f = 2131953295;

  public static final int stringId7f1306fd = 2131953405;

  public static final int stringId7f130781 = 2131953537;

  public static final int stringId7f130690 = 2131953296;

  public static final int stringId7f1306ff = 2131953407;

  public static final int stringId7f130783 = 2131953539;

  public static final int stringId7f130691 = 2131953297;

  public static final int stringId7f130700 = 2131953408;

  public static final int stringId7f130784 = 2131953540;

  public static final int stringId7f130692 = 2131953298;

  public static final int stringId7f130701 = 2131953409;

  /**
   * Neighbouring hex suffixes need not be contiguous: 0x0785 is 2131953541, while 0x0789 has no
   * entry here.
   */
  public static final int stringId7f130785 = 2131953541;
}
