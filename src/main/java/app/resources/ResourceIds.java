package app.resources;

/**
 * Resource ids referenced by the app, named by their numeric value.
 */
public abstract class ResourceIds {
    /**
     * The fields are public and not final. Any code can reassign them at runtime, and every later
     * reader then sees the new number. Because they are not compile-time constants, they are read
     * from this class when used rather than copied into callers. They also cannot appear as case
     * labels in a switch, so callers have to compare them with if/else. Making them final would
     * change both of those points for every caller.
     */
    public static int id2131230897 = 2131230897;
    /**
     * The entries are not in numeric order. They run in interleaved groups of seven, so finding a
     * value means searching the whole list, and a binary search over the declaration order would
     * give wrong answers.
     */
    public static int id2131230981 = 2131230981;
    public static int id2131231293 = 2131231293;
    public static int id2131231498 = 2131231498;
    public static int id2131231649 = 2131231649;
    public static int id2131231801 = 2131231801;
    public static int id2131231938 = 2131231938;
    /**
     * This field starts the second group of seven, whose values are each slightly above those of
     * the first group. The same step repeats down the file.
     */
    public static int id2131230899 = 2131230899;
    public static int id2131230983 = 2131230983;
    public static int id2131231298 = 2131231298;
    public static int id2131231504 = 2131231504;
    public static int id2131231650 = 2131231650;
    public static int id2131231804 = 2131231804;
    public static int id2131231943 = 2131231943;
    public static int id2131230900 = 2131230900;
    public static int id2131230984 = 2131230984;
    public static int id2131231300 = 2131231300;
    public static int id2131231506 = 2131231506;
    public static int id2131231651 = 2131231651;
    public static int id2131231805 = 2131231805;
    public static int id2131231945 = 2131231945;
    public static int id2131230901 = 2131230901;
    public static int id2131230987 = 2131230987;
    public static int id2131231311 = 2131231311;
    public static int id2131231513 = 2131231513;
    public static int id2131231652 = 2131231652;
    public static int id2131231809 = 2131231809;
    public static int id2131231947 = 2131231947;
    public static int id2131230902 = 2131230902;
    public static int id2131230988 = 2131230988;
    public static int id2131231312 = 2131231312;
    public static int id2131231520 = 2131231520;
    public static int id2131231655 = 2131231655;
    public static int id2131231812 = 2131231812;
    public static int id2131231950 = 2131231950;
    public static int id2131230905 = 2131230905;
    public static int id2131231033 = 2131231033;
    public static int id2131231319 = 2131231319;
    public static int id2131231522 = 2131231522;
    public static int id2131231693 = 2131231693;
    public static int id2131231813 = 2131231813;
    public static int id2131231951 = 2131231951;
    public static int id2131230906 = 2131230906;
    public static int id2131231035 = 2131231035;
    public static int id2131231320 = 2131231320;
    public static int id2131231523 = 2131231523;
    public static int id2131231695 = 2131231695;
    public static int id2131231815 = 2131231815;
    public static int id2131231952 = 2131231952;
    public static int id2131230907 = 2131230907;
    public static int id2131231080 = 2131231080;
    public static int id2131231321 = 2131231321;
    public static int id2131231553 = 2131231553;
    public static int id2131231699 = 2131231699;
    public static int id2131231818 = 2131231818;
    public static int id2131231961 = 2131231961;
    public static int id2131230908 = 2131230908;
    public static int id2131231082 = 2131231082;
    public static int id2131231322 = 2131231322;
    public static int id2131231559 = 2131231559;
    public static int id2131231700 = 2131231700;
    public static int id2131231820 = 2131231820;
    public static int id2131231962 = 2131231962;
    public static int id2131230909 = 2131230909;
    public static int id2131231083 = 2131231083;
    public static int id2131231323 = 2131231323;
    public static int id2131231560 = 2131231560;
    public static int id2131231701 = 2131231701;
    public static int id2131231821 = 2131231821;
    public static int id2131231965 = 2131231965;
    public static int id2131230914 = 2131230914;
    public static int id2131231085 = 2131231085;
    public static int id2131231324 = 2131231324;
    public static int id2131231565 = 2131231565;
    public static int id2131231702 = 2131231702;
    public static int id2131231822 = 2131231822;
    public static int id2131231966 = 2131231966;
    public static int id2131230917 = 2131230917;
    public static int id2131231142 = 2131231142;
    public static int id2131231326 = 2131231326;
    public static int id2131231567 = 2131231567;
    public static int id2131231704 = 2131231704;
    public static int id2131231827 = 2131231827;
    public static int id2131231967 = 2131231967;
    public static int id2131230918 = 2131230918;
    public static int id2131231144 = 2131231144;
    public static int id2131231327 = 2131231327;
    public static int id2131231568 = 2131231568;
    public static int id2131231705 = 2131231705;
    public static int id2131231828 = 2131231828;
    public static int id2131231968 = 2131231968;
    public static int id2131230919 = 2131230919;
    public static int id2131231146 = 2131231146;
    public static int id2131231328 = 2131231328;
    public static int id2131231569 = 2131231569;
    public static int id2131231710 = 2131231710;
    public static int id2131231830 = 2131231830;
    public static int id2131231974 = 2131231974;
    public static int id2131230920 = 2131230920;
    public static int id2131231148 = 2131231148;
    public static int id2131231329 = 2131231329;
    public static int id2131231570 = 2131231570;
    public static int id2131231726 = 2131231726;
    public static int id2131231831 = 2131231831;
    public static int id2131231976 = 2131231976;
    public static int id2131230921 = 2131230921;
    public static int id2131231149 = 2131231149;
    public static int id2131231330 = 2131231330;
    public static int id2131231572 = 2131231572;
    public static int id2131231728 = 2131231728;
    public static int id2131231832 = 2131231832;
    public static int id2131231982 = 2131231982;
    public static int id2131230922 = 2131230922;
    public static int id2131231152 = 2131231152;
    public static int id2131231331 = 2131231331;
    public static int id2131231575 = 2131231575;
    public static int id2131231756 = 2131231756;
    public static int id2131231833 = 2131231833;
    public static int id2131231983 = 2131231983;
    public static int id2131230923 = 2131230923;
    public static int id2131231153 = 2131231153;
    public static int id2131231338 = 2131231338;
    public static int id2131231576 = 2131231576;
    public static int id2131231757 = 2131231757;
    public static int id2131231839 = 2131231839;
    public static int id2131231984 = 2131231984;
    public static int id2131230924 = 2131230924;
    public static int id2131231159 = 2131231159;
    public static int id2131231340 = 2131231340;
    public static int id2131231577 = 2131231577;
    public static int id2131231758 = 2131231758;
    public static int id2131231845 = 2131231845;
    public static int id2131231985 = 2131231985;
    public static int id2131230925 = 2131230925;
    public static int id2131231166 = 2131231166;
    public static int id2131231341 = 2131231341;
    public static int id2131231578 = 2131231578;
    public static int id2131231759 = 2131231759;
    public static int id2131231846 = 2131231846;
    public static int id2131231986 = 2131231986;
    public static int id2131230926 = 2131230926;
    public static int id2131231227 = 2131231227;
    public static int id2131231344 = 2131231344;
    public static int id2131231579 = 2131231579;
    public static int id2131231760 = 2131231760;
    public static int id2131231847 = 2131231847;
    public static int id2131231997 = 2131231997;
    public static int id2131230927 = 2131230927;
    public static int id2131231244 = 2131231244;
    public static int id2131231345 = 2131231345;
    public static int id2131231581 = 2131231581;
    public static int id2131231761 = 2131231761;
    public static int id2131231848 = 2131231848;
    public static int id2131231998 = 2131231998;
    public static int id2131230928 = 2131230928;
    public static int id2131231245 = 2131231245;
    public static int id2131231348 = 2131231348;
    public static int id2131231582 = 2131231582;
    public static int id2131231762 = 2131231762;
    public static int id2131231851 = 2131231851;
    public static int id2131231999 = 2131231999;
    public static int id2131230929 = 2131230929;
    public static int id2131231247 = 2131231247;
    public static int id2131231349 = 2131231349;
    public static int id2131231583 = 2131231583;
    public static int id2131231763 = 2131231763;
    public static int id2131231856 = 2131231856;
    public static int id2131232000 = 2131232000;
    public static int id2131230930 = 2131230930;
    public static int id2131231248 = 2131231248;
    public static int id2131231350 = 2131231350;
    public static int id2131231586 = 2131231586;
    public static int id2131231764 = 2131231764;
    public static int id2131231857 = 2131231857;
    public static int id2131232001 = 2131232001;
    public static int id2131230931 = 2131230931;
    public static int id2131231252 = 2131231252;
    public static int id2131231352 = 2131231352;
    public static int id2131231587 = 2131231587;
    public static int id2131231765 = 2131231765;
    public static int id2131231858 = 2131231858;
    public static int id2131232003 = 2131232003;
    /**
     * The order is not consistent even within the pattern: 2131230844 to 2131230849 appear here,
     * below values listed earlier. Do not assume that a field further down holds a larger number.
     */
    public static int id2131230844 = 2131230844;
    public static int id2131230932 = 2131230932;
    public static int id2131231253 = 2131231253;
    public static int id2131231353 = 2131231353;
    public static int id2131231588 = 2131231588;
    public static int id2131231766 = 2131231766;
    public static int id2131231859 = 2131231859;
    public static int id2131232004 = 2131232004;
    public static int id2131230845 = 2131230845;
    public static int id2131230933 = 2131230933;
    public static int id2131231254 = 2131231254;
    public static int id2131231355 = 2131231355;
    public static int id2131231589 = 2131231589;
    public static int id2131231767 = 2131231767;
    public static int id2131231861 = 2131231861;
    public static int id2131232010 = 2131232010;
    public static int id2131230846 = 2131230846;
    public static int id2131230934 = 2131230934;
    public static int id2131231255 = 2131231255;
    public static int id2131231356 = 2131231356;
    public static int id2131231590 = 2131231590;
    public static int id2131231768 = 2131231768;
    public static int id2131231862 = 2131231862;
    public static int id2131232027 = 2131232027;
    public static int id2131230847 = 2131230847;
    public static int id2131230935 = 2131230935;
    public static int id2131231256 = 2131231256;
    public static int id2131231360 = 2131231360;
    public static int id2131231591 = 2131231591;
    public static int id2131231769 = 2131231769;
    public static int id2131231863 = 2131231863;
    public static int id2131232028 = 2131232028;
    public static int id2131230848 = 2131230848;
    public static int id2131230936 = 2131230936;
    public static int id2131231257 = 2131231257;
    public static int id2131231361 = 2131231361;
    public static int id2131231592 = 2131231592;
    public static int id2131231770 = 2131231770;
    public static int id2131231865 = 2131231865;
    public static int id2131232030 = 2131232030;
    public static int id2131230849 = 2131230849;
    public static int id2131230937 = 2131230937;
    public static int id2131231258 = 2131231258;
    public static int id2131231362 = 2131231362;
    public static int id2131231593 = 2131231593;
    public static int id2131231771 = 2131231771;
    public static int id2131231866 = 2131231866;
    public static int id2131232031 = 2131232031;
    /**
     * Values are unique within this class, and any duplicate added later would still compile. Two
     * fields with one value cannot be told apart by number, so check for an existing entry before
     * adding one.
     */
    public static int id2131230861 = 2131230861;
    public static int id2131230938 = 2131230938;
    public static int id2131231259 = 2131231259;
    public static int id2131231363 = 2131231363;
    public static int id2131231594 = 2131231594;
    public static int id2131231772 = 2131231772;
    public static int id2131231867 = 2131231867;
    public static int id2131232033 = 2131232033;
    public static int id2131230868 = 2131230868;
    public static int id2131230939 = 2131230939;
    public static int id2131231260 = 2131231260;
    public static int id2131231374 = 2131231374;
    public static int id2131231595 = 2131231595;
    public static int id2131231773 = 2131231773;
    public static int id2131231877 = 2131231877;
    public static int id2131232035 = 2131232035;
    public static int id2131230870 = 2131230870;
    public static int id2131230940 = 2131230940;
    public static int id2131231261 = 2131231261;
    public static int id2131231376 = 2131231376;
    public static int id2131231596 = 2131231596;
    public static int id2131231774 = 2131231774;
    public static int id2131231880 = 2131231880;
    public static int id2131232039 = 2131232039;
    public static int id2131230871 = 2131230871;
    public static int id2131230941 = 2131230941;
    public static int id2131231262 = 2131231262;
    public static int id2131231379 = 2131231379;
    public static int id2131231597 = 2131231597;
    public static int id2131231775 = 2131231775;
    public static int id2131231881 = 2131231881;
    public static int id2131232040 = 2131232040;
    public static int id2131230874 = 2131230874;
    public static int id2131230952 = 2131230952;
    public static int id2131231263 = 2131231263;
    public static int id2131231380 = 2131231380;
    public static int id2131231598 = 2131231598;
    public static int id2131231776 = 2131231776;
    public static int id2131231885 = 2131231885;
    public static int id2131232044 = 2131232044;
    public static int id2131230876 = 2131230876;
    public static int id2131230953 = 2131230953;
    public static int id2131231267 = 2131231267;
    public static int id2131231381 = 2131231381;
    public static int id2131231599 = 2131231599;
    public static int id2131231777 = 2131231777;
    public static int id2131231886 = 2131231886;
    public static int id2131232045 = 2131232045;
    public static int id2131230877 = 2131230877;
    public static int id2131230954 = 2131230954;
    public static int id2131231268 = 2131231268;
    public static int id2131231384 = 2131231384;
    public static int id2131231600 = 2131231600;
    public static int id2131231778 = 2131231778;
    public static int id2131231888 = 2131231888;
    public static int id2131232046 = 2131232046;
    public static int id2131230878 = 2131230878;
    public static int id2131230955 = 2131230955;
    public static int id2131231277 = 2131231277;
    public static int id2131231385 = 2131231385;
    public static int id2131231601 = 2131231601;
    public static int id2131231779 = 2131231779;
    public static int id2131231893 = 2131231893;
    public static int id2131232047 = 2131232047;
    public static int id2131230879 = 2131230879;
    public static int id2131230956 = 2131230956;
    public static int id2131231278 = 2131231278;
    public static int id2131231471 = 2131231471;
    public static int id2131231606 = 2131231606;
    public static int id2131231780 = 2131231780;
    public static int id2131231894 = 2131231894;
    public static int id2131232048 = 2131232048;
    public static int id2131230880 = 2131230880;
    public static int id2131230957 = 2131230957;
    public static int id2131231279 = 2131231279;
    public static int id2131231472 = 2131231472;
    public static int id2131231618 = 2131231618;
    public static int id2131231781 = 2131231781;
    public static int id2131231895 = 2131231895;
    public static int id2131232049 = 2131232049;
    public static int id2131230881 = 2131230881;
    public static int id2131230958 = 2131230958;
    public static int id2131231280 = 2131231280;
    public static int id2131231480 = 2131231480;
    public static int id2131231635 = 2131231635;
    public static int id2131231782 = 2131231782;
    public static int id2131231900 = 2131231900;
    public static int id2131232050 = 2131232050;
    public static int id2131230882 = 2131230882;
    public static int id2131230959 = 2131230959;
    public static int id2131231281 = 2131231281;
    public static int id2131231481 = 2131231481;
    public static int id2131231636 = 2131231636;
    public static int id2131231783 = 2131231783;
    public static int id2131231901 = 2131231901;
    public static int id2131232051 = 2131232051;
    public static int id2131230883 = 2131230883;
    public static int id2131230960 = 2131230960;
    public static int id2131231282 = 2131231282;
    public static int id2131231482 = 2131231482;
    public static int id2131231637 = 2131231637;
    public static int id2131231789 = 2131231789;
    public static int id2131231919 = 2131231919;
    /**
     * Here the groups drop from seven entries to six, since the last column has no further value.
     * Any tool that reads this file by fixed group size must allow for this.
     */
    public static int id2131232054 = 2131232054;
    public static int id2131230884 = 2131230884;
    public static int id2131230961 = 2131230961;
    public static int id2131231283 = 2131231283;
    public static int id2131231487 = 2131231487;
    public static int id2131231639 = 2131231639;
    public static int id2131231790 = 2131231790;
    public static int id2131231920 = 2131231920;
    /**
     * These ids all lie between 2131230844 and 2131232054, a span of 1210, and all fit in a
     * positive int. As a worked case, 2131230897 is 0x7F0800B1: the top two bytes 0x7F08 are
     * shared by every value in this class, and only the low bits differ.
     */
    public static int id2131230891 = 2131230891;
    public static int id2131230962 = 2131230962;
    public static int id2131231284 = 2131231284;
    public static int id2131231488 = 2131231488;
    public static int id2131231640 = 2131231640;
    public static int id2131231792 = 2131231792;
    public static int id2131231923 = 2131231923;
    public static int id2131230892 = 2131230892;
    public static int id2131230963 = 2131230963;
    public static int id2131231285 = 2131231285;
    public static int id2131231489 = 2131231489;
    public static int id2131231641 = 2131231641;
    public static int id2131231793 = 2131231793;
    public static int id2131231928 = 2131231928;
    public static int id2131230893 = 2131230893;
    public static int id2131230964 = 2131230964;
    public static int id2131231288 = 2131231288;
    public static int id2131231490 = 2131231490;
    public static int id2131231642 = 2131231642;
    public static int id2131231795 = 2131231795;
    public static int id2131231930 = 2131231930;
    public static int id2131230894 = 2131230894;
    public static int id2131230975 = 2131230975;
    public static int id2131231289 = 2131231289;
    public static int id2131231492 = 2131231492;
    public static int id2131231644 = 2131231644;
    public static int id2131231796 = 2131231796;
    public static int id2131231931 = 2131231931;
    public static int id2131230895 = 2131230895;
    public static int id2131230976 = 2131230976;
    public static int id2131231290 = 2131231290;
    public static int id2131231496 = 2131231496;
    public static int id2131231647 = 2131231647;
    public static int id2131231799 = 2131231799;
    public static int id2131231932 = 2131231932;
    public static int id2131230896 = 2131230896;
    public static int id2131230979 = 2131230979;
    public static int id2131231291 = 2131231291;
    public static int id2131231497 = 2131231497;
    public static int id2131231648 = 2131231648;
    public static int id2131231800 = 2131231800;
    /**
     * This is the last entry. The class is abstract so it is never instantiated directly, but it
     * has no private constructor, so a subclass could still be created.
     */
    public static int id2131231934 = 2131231934;
}
