/*
 * Maps names to int resource identifiers through public static fields that callers read directly;
 * there are no methods. The first block assigns fixed integer literals. The second block copies
 * values out of the nested string and layout groups of app.resources.R. All of these values are
 * set in textual order when the class is first initialized. The class is abstract and declares no
 * constructor or abstract members, so it only serves as a holder for static fields. None of the
 * fields is final, so they are not constant expressions and any code with access can replace a
 * value for the whole program.
 */
package app.resources;

/** Resource identifiers. */
public abstract class ResourceIds2 {
  /**
   * The fields in this block take their values from literals, not from another class, so they
   * depend on nothing else being initialized first. Every literal here is a positive value below
   * Integer.MAX_VALUE (2147483647); for example, A is 2131951687. That lets each one fit an int
   * without a long suffix. Because the fields are not final, they cannot be used as switch case
   * labels or annotation values, even though they are initialized from literals.
   */
  public static int A = 2131951687;

  public static int A0 = 2131951884;

  public static int A1 = 2131952021;

  public static int A2 = 2131952100;

  public static int A3 = 2131952178;

  public static int A4 = 2131952261;

  public static int A5 = 2131952332;

  public static int A6 = 2131952450;

  public static int A7 = 2131952622;

  public static int A8 = 2131952683;

  public static int A9 = 2131952840;

  public static int Aa = 2131952902;

  public static int Ab = 2131952975;

  public static int Ac = 2131953059;

  public static int Ad = 2131953182;

  public static int Ae = 2131953300;

  public static int Af = 2131953422;

  public static int Ag = 2131953523;

  public static int Ah = 2131953611;

  public static int Ai = 2131953706;

  public static int Aj = 2131953769;

  public static int Ak = 2131953845;

  public static int Al = 2131953950;

  /**
   * Within each letter the values grow as the suffix advances. In this group, B is 2131951688 and
   * Bl is 2131953953. The very first field in the group, B, sits one above A (2131951687).
   */
  public static int B = 2131951688;

  public static int B0 = 2131951885;

  public static int B1 = 2131952023;

  public static int B2 = 2131952101;

  public static int B3 = 2131952184;

  public static int B4 = 2131952262;

  public static int B5 = 2131952333;

  public static int B6 = 2131952453;

  public static int B7 = 2131952623;

  public static int B8 = 2131952685;

  public static int B9 = 2131952841;

  public static int Ba = 2131952903;

  public static int Bb = 2131952981;

  public static int Bc = 2131953060;

  public static int Bd = 2131953183;

  public static int Be = 2131953301;

  public static int Bf = 2131953423;

  public static int Bg = 2131953524;

  public static int Bh = 2131953613;

  public static int Bi = 2131953707;

  public static int Bj = 2131953770;

  public static int Bk = 2131953846;

  public static int Bl = 2131953953;

  public static int C = 2131951689;

  public static int C0 = 2131951886;

  public static int C1 = 2131952024;

  public static int C2 = 2131952105;

  public static int C3 = 2131952187;

  public static int C4 = 2131952263;

  public static int C5 = 2131952342;

  public static int C6 = 2131952454;

  public static int C7 = 2131952624;

  public static int C8 = 2131952686;

  public static int C9 = 2131952842;

  public static int Ca = 2131952904;

  public static int Cb = 2131952982;

  public static int Cc = 2131953061;

  public static int Cd = 2131953184;

  public static int Ce = 2131953302;

  public static int Cf = 2131953424;

  public static int Cg = 2131953525;

  public static int Ch = 2131953615;

  public static int Ci = 2131953708;

  public static int Cj = 2131953771;

  public static int Ck = 2131953847;

  public static int Cl = 2131953954;

  public static int D = 2131951690;

  public static int D0 = 2131951887;

  public static int D1 = 2131952025;

  public static int D2 = 2131952106;

  public static int D3 = 2131952188;

  public static int D4 = 2131952264;

  public static int D5 = 2131952343;

  public static int D6 = 2131952466;

  public static int D7 = 2131952625;

  public static int D8 = 2131952687;

  public static int D9 = 2131952843;

  public static int Da = 2131952905;

  public static int Db = 2131952983;

  public static int Dc = 2131953062;

  public static int Dd = 2131953185;

  public static int De = 2131953303;

  public static int Df = 2131953425;

  public static int Dg = 2131953526;

  public static int Dh = 2131953617;

  public static int Di = 2131953709;

  public static int Dj = 2131953772;

  public static int Dk = 2131953848;

  public static int Dl = 2131953956;

  public static int E = 2131951691;

  public static int E0 = 2131951888;

  public static int E1 = 2131952027;

  public static int E2 = 2131952107;

  public static int E3 = 2131952189;

  public static int E4 = 2131952265;

  public static int E5 = 2131952344;

  public static int E6 = 2131952467;

  public static int E7 = 2131952626;

  public static int E8 = 2131952688;

  public static int E9 = 2131952844;

  public static int Ea = 2131952907;

  public static int Eb = 2131952984;

  public static int Ec = 2131953063;

  public static int Ed = 2131953186;

  public static int Ee = 2131953304;

  public static int Ef = 2131953426;

  public static int Eg = 2131953527;

  public static int Eh = 2131953618;

  public static int Ei = 2131953710;

  public static int Ej = 2131953776;

  public static int Ek = 2131953849;

  public static int El = 2131953959;

  public static int F = 2131951692;

  public static int F0 = 2131951889;

  public static int F1 = 2131952030;

  public static int F2 = 2131952108;

  public static int F3 = 2131952190;

  public static int F4 = 2131952266;

  public static int F5 = 2131952345;

  public static int F6 = 2131952472;

  public static int F7 = 2131952627;

  public static int F8 = 2131952690;

  public static int F9 = 2131952847;

  public static int Fa = 2131952908;

  public static int Fb = 2131952988;

  public static int Fc = 2131953064;

  public static int Fd = 2131953188;

  public static int Fe = 2131953305;

  public static int Ff = 2131953427;

  public static int Fg = 2131953528;

  public static int Fh = 2131953619;

  public static int Fi = 2131953711;

  public static int Fj = 2131953779;

  public static int Fk = 2131953852;

  public static int Fl = 2131953973;

  public static int G = 2131951693;

  public static int G0 = 2131951890;

  public static int G1 = 2131952031;

  public static int G2 = 2131952109;

  public static int G3 = 2131952191;

  public static int G4 = 2131952267;

  public static int G5 = 2131952348;

  public static int G6 = 2131952474;

  public static int G7 = 2131952628;

  public static int G8 = 2131952691;

  public static int G9 = 2131952848;

  public static int Ga = 2131952909;

  public static int Gb = 2131952989;

  public static int Gc = 2131953065;

  public static int Gd = 2131953189;

  public static int Ge = 2131953306;

  public static int Gf = 2131953428;

  public static int Gg = 2131953529;

  public static int Gh = 2131953620;

  public static int Gi = 2131953712;

  public static int Gj = 2131953780;

  public static int Gk = 2131953853;

  public static int Gl = 2131953974;

  public static int H = 2131951694;

  public static int H0 = 2131951891;

  public static int H1 = 2131952036;

  public static int H2 = 2131952110;

  public static int H3 = 2131952192;

  public static int H4 = 2131952268;

  public static int H5 = 2131952349;

  public static int H6 = 2131952476;

  public static int H7 = 2131952629;

  public static int H8 = 2131952692;

  public static int H9 = 2131952849;

  public static int Ha = 2131952910;

  public static int Hb = 2131952990;

  public static int Hc = 2131953066;

  public static int Hd = 2131953191;

  public static int He = 2131953307;

  public static int Hf = 2131953429;

  public static int Hg = 2131953530;

  public static int Hh = 2131953621;

  public static int Hi = 2131953713;

  public static int Hj = 2131953781;

  public static int Hk = 2131953854;

  public static int Hl = 2131953975;

  public static int I = 2131951698;

  public static int I0 = 2131951892;

  public static int I1 = 2131952038;

  public static int I2 = 2131952111;

  public static int I3 = 2131952193;

  public static int I4 = 2131952269;

  public static int I5 = 2131952362;

  public static int I6 = 2131952478;

  public static int I7 = 2131952630;

  public static int I8 = 2131952693;

  public static int I9 = 2131952850;

  public static int Ia = 2131952911;

  public static int Ib = 2131952991;

  public static int Ic = 2131953067;

  public static int Id = 2131953192;

  public static int Ie = 2131953308;

  public static int If = 2131953430;

  public static int Ig = 2131953531;

  public static int Ih = 2131953622;

  public static int Ii = 2131953714;

  public static int Ij = 2131953782;

  public static int Ik = 2131953866;

  public static int Il = 2131953976;

  public static int J = 2131951699;

  public static int J0 = 2131951893;

  public static int J1 = 2131952039;

  public static int J2 = 2131952112;

  public static int J3 = 2131952194;

  public static int J4 = 2131952270;

  public static int J5 = 2131952363;

  public static int J6 = 2131952489;

  public static int J7 = 2131952631;

  public static int J8 = 2131952694;

  public static int J9 = 2131952851;

  public static int Ja = 2131952912;

  public static int Jb = 2131952992;

  public static int Jc = 2131953068;

  public static int Jd = 2131953193;

  public static int Je = 2131953309;

  public static int Jf = 2131953432;

  public static int Jg = 2131953532;

  public static int Jh = 2131953623;

  public static int Ji = 2131953715;

  public static int Jj = 2131953783;

  public static int Jk = 2131953867;

  public static int Jl = 2131953977;

  public static int K = 2131951704;

  public static int K0 = 2131951895;

  public static int K1 = 2131952040;

  public static int K2 = 2131952113;

  public static int K3 = 2131952195;

  public static int K4 = 2131952271;

  public static int K5 = 2131952364;

  public static int K6 = 2131952491;

  public static int K7 = 2131952632;

  public static int K8 = 2131952695;

  public static int K9 = 2131952852;

  public static int Ka = 2131952913;

  public static int Kb = 2131952993;

  public static int Kc = 2131953069;

  public static int Kd = 2131953194;

  public static int Ke = 2131953310;

  public static int Kf = 2131953436;

  public static int Kg = 2131953533;

  public static int Kh = 2131953624;

  public static int Ki = 2131953717;

  public static int Kj = 2131953784;

  public static int Kk = 2131953871;

  public static int Kl = 2131953980;

  public static int L = 2131951706;

  public static int L0 = 2131951900;

  public static int L1 = 2131952041;

  public static int L2 = 2131952114;

  public static int L3 = 2131952196;

  public static int L4 = 2131952272;

  public static int L5 = 2131952365;

  public static int L6 = 2131952492;

  public static int L7 = 2131952633;

  public static int L8 = 2131952696;

  public static int L9 = 2131952853;

  public static int La = 2131952914;

  public static int Lb = 2131952997;

  public static int Lc = 2131953070;

  public static int Ld = 2131953196;

  public static int Le = 2131953311;

  public static int Lf = 2131953437;

  public static int Lg = 2131953534;

  public static int Lh = 2131953625;

  public static int Li = 2131953718;

  public static int Lj = 2131953785;

  public static int Lk = 2131953876;

  public static int Ll = 2131953981;

  public static int M = 2131951707;

  public static int M0 = 2131951902;

  public static int M1 = 2131952042;

  public static int M2 = 2131952115;

  public static int M3 = 2131952197;

  public static int M4 = 2131952273;

  public static int M5 = 2131952366;

  public static int M6 = 2131952500;

  public static int M7 = 2131952634;

  public static int M8 = 2131952697;

  public static int M9 = 2131952854;

  public static int Ma = 2131952915;

  public static int Mb = 2131952998;

  public static int Mc = 2131953074;

  public static int Md = 2131953197;

  public static int Me = 2131953312;

  public static int Mf = 2131953438;

  public static int Mg = 2131953535;

  public static int Mh = 2131953626;

  public static int Mi = 2131953720;

  public static int Mj = 2131953786;

  public static int Mk = 2131953877;

  public static int Ml = 2131953984;

  public static int N = 2131951708;

  public static int N0 = 2131951904;

  public static int N1 = 2131952043;

  public static int N2 = 2131952116;

  public static int N3 = 2131952198;

  public static int N4 = 2131952276;

  public static int N5 = 2131952367;

  public static int N6 = 2131952501;

  public static int N7 = 2131952635;

  public static int N8 = 2131952698;

  public static int N9 = 2131952855;

  public static int Na = 2131952919;

  public static int Nb = 2131952999;

  public static int Nc = 2131953088;

  public static int Nd = 2131953198;

  public static int Ne = 2131953313;

  public static int Nf = 2131953439;

  public static int Ng = 2131953536;

  public static int Nh = 2131953627;

  public static int Ni = 2131953722;

  public static int Nj = 2131953787;

  public static int Nk = 2131953878;

  public static int Nl = 2131953985;

  public static int O = 2131951709;

  public static int O0 = 2131951905;

  public static int O1 = 2131952045;

  public static int O2 = 2131952117;

  public static int O3 = 2131952199;

  public static int O4 = 2131952277;

  public static int O5 = 2131952368;

  public static int O6 = 2131952502;

  public static int O7 = 2131952636;

  public static int O8 = 2131952699;

  public static int O9 = 2131952856;

  public static int Oa = 2131952926;

  public static int Ob = 2131953000;

  public static int Oc = 2131953092;

  public static int Od = 2131953201;

  public static int Oe = 2131953314;

  public static int Of = 2131953440;

  public static int Og = 2131953537;

  public static int Oh = 2131953628;

  public static int Oi = 2131953724;

  public static int Oj = 2131953788;

  public static int Ok = 2131953879;

  public static int Ol = 2131953986;

  public static int P = 2131951711;

  public static int P0 = 2131951906;

  public static int P1 = 2131952046;

  public static int P2 = 2131952121;

  public static int P3 = 2131952200;

  public static int P4 = 2131952278;

  public static int P5 = 2131952369;

  public static int P6 = 2131952505;

  public static int P7 = 2131952637;

  public static int P8 = 2131952700;

  public static int P9 = 2131952858;

  public static int Pa = 2131952927;

  public static int Pb = 2131953001;

  public static int Pc = 2131953093;

  public static int Pd = 2131953202;

  public static int Pe = 2131953315;

  public static int Pf = 2131953442;

  public static int Pg = 2131953538;

  public static int Ph = 2131953629;

  public static int Pi = 2131953726;

  public static int Pj = 2131953789;

  public static int Pk = 2131953886;

  public static int Pl = 2131953987;

  public static int Q = 2131951712;

  public static int Q0 = 2131951907;

  public static int Q1 = 2131952047;

  public static int Q2 = 2131952123;

  public static int Q3 = 2131952201;

  public static int Q4 = 2131952279;

  public static int Q5 = 2131952370;

  public static int Q6 = 2131952506;

  public static int Q7 = 2131952638;

  public static int Q8 = 2131952701;

  public static int Q9 = 2131952859;

  public static int Qa = 2131952928;

  public static int Qb = 2131953002;

  public static int Qc = 2131953094;

  public static int Qd = 2131953203;

  public static int Qe = 2131953316;

  public static int Qf = 2131953443;

  public static int Qg = 2131953539;

  public static int Qh = 2131953631;

  public static int Qi = 2131953727;

  public static int Qj = 2131953790;

  public static int Qk = 2131953887;

  public static int Ql = 2131953988;

  public static int R = 2131951717;

  public static int R0 = 2131951908;

  public static int R1 = 2131952048;

  public static int R2 = 2131952125;

  public static int R3 = 2131952202;

  public static int R4 = 2131952280;

  public static int R5 = 2131952371;

  public static int R6 = 2131952507;

  public static int R7 = 2131952639;

  public static int R8 = 2131952702;

  public static int R9 = 2131952860;

  public static int Ra = 2131952929;

  public static int Rb = 2131953003;

  public static int Rc = 2131953095;

  public static int Rd = 2131953205;

  public static int Re = 2131953317;

  public static int Rf = 2131953444;

  public static int Rg = 2131953540;

  public static int Rh = 2131953632;

  public static int Ri = 2131953728;

  public static int Rj = 2131953791;

  public static int Rk = 2131953892;

  public static int Rl = 2131953990;

  public static int S = 2131951728;

  public static int S0 = 2131951909;

  public static int S1 = 2131952049;

  public static int S2 = 2131952126;

  public static int S3 = 2131952203;

  public static int S4 = 2131952281;

  public static int S5 = 2131952373;

  public static int S6 = 2131952517;

  public static int S7 = 2131952644;

  public static int S8 = 2131952708;

  public static int S9 = 2131952861;

  public static int Sa = 2131952930;

  public static int Sb = 2131953004;

  public static int Sc = 2131953096;

  public static int Sd = 2131953212;

  public static int Se = 2131953318;

  public static int Sf = 2131953446;

  public static int Sg = 2131953545;

  public static int Sh = 2131953633;

  public static int Si = 2131953729;

  public static int Sj = 2131953793;

  public static int Sk = 2131953894;

  public static int Sl = 2131953991;

  public static int T = 2131951729;

  public static int T0 = 2131951910;

  public static int T1 = 2131952050;

  public static int T2 = 2131952127;

  public static int T3 = 2131952204;

  public static int T4 = 2131952282;

  public static int T5 = 2131952374;

  public static int T6 = 2131952521;

  public static int T7 = 2131952645;

  public static int T8 = 2131952715;

  public static int T9 = 2131952862;

  public static int Ta = 2131952931;

  public static int Tb = 2131953007;

  public static int Tc = 2131953097;

  public static int Td = 2131953213;

  public static int Te = 2131953319;

  public static int Tf = 2131953447;

  public static int Tg = 2131953559;

  public static int Th = 2131953635;

  public static int Ti = 2131953730;

  public static int Tj = 2131953794;

  public static int Tk = 2131953895;

  public static int Tl = 2131953992;

  public static int U = 2131951738;

  public static int U0 = 2131951911;

  public static int U1 = 2131952051;

  public static int U2 = 2131952128;

  public static int U3 = 2131952210;

  public static int U4 = 2131952283;

  public static int U5 = 2131952375;

  public static int U6 = 2131952522;

  public static int U7 = 2131952646;

  public static int U8 = 2131952716;

  public static int U9 = 2131952863;

  public static int Ua = 2131952933;

  public static int Ub = 2131953010;

  public static int Uc = 2131953100;

  public static int Ud = 2131953214;

  public static int Ue = 2131953320;

  public static int Uf = 2131953482;

  public static int Ug = 2131953560;

  public static int Uh = 2131953638;

  public static int Ui = 2131953731;

  public static int Uj = 2131953795;

  public static int Uk = 2131953896;

  public static int Ul = 2131954002;

  public static int V = 2131951739;

  public static int V0 = 2131951913;

  public static int V1 = 2131952052;

  public static int V2 = 2131952129;

  public static int V3 = 2131952212;

  public static int V4 = 2131952284;

  public static int V5 = 2131952377;

  public static int V6 = 2131952523;

  public static int V7 = 2131952647;

  public static int V8 = 2131952791;

  public static int V9 = 2131952864;

  public static int Va = 2131952934;

  public static int Vb = 2131953014;

  public static int Vc = 2131953101;

  public static int Vd = 2131953215;

  public static int Ve = 2131953322;

  public static int Vf = 2131953483;

  public static int Vg = 2131953561;

  public static int Vh = 2131953639;

  public static int Vi = 2131953732;

  public static int Vj = 2131953796;

  public static int Vk = 2131953899;

  public static int Vl = 2131954003;

  public static int W = 2131951741;

  public static int W0 = 2131951914;

  public static int W1 = 2131952053;

  public static int W2 = 2131952130;

  public static int W3 = 2131952213;

  public static int W4 = 2131952286;

  public static int W5 = 2131952378;

  public static int W6 = 2131952528;

  public static int W7 = 2131952648;

  public static int W8 = 2131952793;

  public static int W9 = 2131952865;

  public static int Wa = 2131952935;

  public static int Wb = 2131953016;

  public static int Wc = 2131953102;

  public static int Wd = 2131953217;

  public static int We = 2131953323;

  public static int Wf = 2131953485;

  public static int Wg = 2131953562;

  public static int Wh = 2131953640;

  public static int Wi = 2131953733;

  public static int Wj = 2131953797;

  public static int Wk = 2131953900;

  public static int Wl = 2131954007;

  public static int X = 2131951742;

  public static int X0 = 2131951919;

  public static int X1 = 2131952054;

  public static int X2 = 2131952131;

  public static int X3 = 2131952214;

  public static int X4 = 2131952287;

  public static int X5 = 2131952380;

  public static int X6 = 2131952529;

  public static int X7 = 2131952649;

  public static int X8 = 2131952794;

  public static int X9 = 2131952868;

  public static int Xa = 2131952936;

  public static int Xb = 2131953017;

  public static int Xc = 2131953103;

  public static int Xd = 2131953230;

  public static int Xe = 2131953324;

  public static int Xf = 2131953486;

  public static int Xg = 2131953563;

  public static int Xh = 2131953641;

  public static int Xi = 2131953734;

  public static int Xj = 2131953798;

  public static int Xk = 2131953901;

  public static int Xl = 2131954008;

  public static int Y = 2131951746;

  public static int Y0 = 2131951920;

  public static int Y1 = 2131952059;

  public static int Y2 = 2131952132;

  public static int Y3 = 2131952215;

  public static int Y4 = 2131952288;

  public static int Y5 = 2131952381;

  public static int Y6 = 2131952530;

  public static int Y7 = 2131952650;

  public static int Y8 = 2131952795;

  public static int Y9 = 2131952873;

  public static int Ya = 2131952937;

  public static int Yb = 2131953018;

  public static int Yc = 2131953104;

  public static int Yd = 2131953231;

  public static int Ye = 2131953325;

  public static int Yf = 2131953487;

  public static int Yg = 2131953564;

  public static int Yh = 2131953642;

  public static int Yi = 2131953735;

  public static int Yj = 2131953799;

  public static int Yk = 2131953902;

  public static int Yl = 2131954009;

  public static int Z = 2131951748;

  public static int Z0 = 2131951921;

  public static int Z1 = 2131952060;

  public static int Z2 = 2131952134;

  public static int Z3 = 2131952219;

  public static int Z4 = 2131952289;

  public static int Z5 = 2131952382;

  public static int Z6 = 2131952532;

  public static int Z7 = 2131952651;

  public static int Z8 = 2131952796;

  public static int Z9 = 2131952875;

  public static int Za = 2131952938;

  public static int Zb = 2131953019;

  public static int Zc = 2131953105;

  public static int Zd = 2131953232;

  public static int Ze = 2131953327;

  public static int Zf = 2131953488;

  public static int Zg = 2131953565;

  public static int Zh = 2131953643;

  public static int Zi = 2131953736;

  public static int Zj = 2131953800;

  public static int Zk = 2131953903;

  public static int Zl = 2131954010;

  /**
   * Lowercase names start here. Java names are case-sensitive, so a and A are separate fields with
   * different values: 2131951616 here against 2131951687 for A. Picking the wrong case compiles
   * silently and yields the other value.
   */
  public static int a = 2131951616;

  public static int a0 = 2131951749;

  public static int a1 = 2131951922;

  public static int a2 = 2131952061;

  public static int a3 = 2131952136;

  public static int a4 = 2131952220;

  public static int a5 = 2131952290;

  public static int a6 = 2131952384;

  public static int a7 = 2131952534;

  public static int a8 = 2131952652;

  public static int a9 = 2131952797;

  public static int aa = 2131952876;

  public static int ab = 2131952939;

  public static int ac = 2131953027;

  public static int ad = 2131953106;

  public static int ae = 2131953233;

  public static int af = 2131953330;

  public static int ag = 2131953489;

  public static int ah = 2131953566;

  public static int ai = 2131953644;

  public static int aj = 2131953737;

  public static int ak = 2131953801;

  public static int al = 2131953904;

  public static int am = 2131954011;

  public static int b = 2131951621;

  public static int b0 = 2131951771;

  public static int b1 = 2131951924;

  public static int b2 = 2131952062;

  public static int b3 = 2131952141;

  public static int b4 = 2131952223;

  public static int b5 = 2131952291;

  public static int b6 = 2131952385;

  public static int b7 = 2131952535;

  public static int b8 = 2131952653;

  public static int b9 = 2131952798;

  public static int ba = 2131952877;

  public static int bb = 2131952940;

  public static int bc = 2131953028;

  public static int bd = 2131953107;

  public static int be = 2131953234;

  public static int bf = 2131953331;

  public static int bg = 2131953492;

  public static int bh = 2131953567;

  public static int bi = 2131953645;

  public static int bj = 2131953738;

  public static int bk = 2131953802;

  public static int bl = 2131953905;

  public static int bm = 2131954012;

  public static int c = 2131951622;

  public static int c0 = 2131951772;

  public static int c1 = 2131951925;

  public static int c2 = 2131952063;

  public static int c3 = 2131952142;

  public static int c4 = 2131952228;

  public static int c5 = 2131952292;

  public static int c6 = 2131952386;

  public static int c7 = 2131952536;

  public static int c8 = 2131952655;

  public static int c9 = 2131952799;

  public static int ca = 2131952878;

  public static int cb = 2131952943;

  public static int cc = 2131953030;

  public static int cd = 2131953108;

  public static int ce = 2131953236;

  public static int cf = 2131953332;

  public static int cg = 2131953493;

  public static int ch = 2131953577;

  public static int ci = 2131953646;

  public static int cj = 2131953739;

  public static int ck = 2131953803;

  public static int cl = 2131953906;

  public static int cm = 2131954013;

  public static int d = 2131951623;

  public static int d0 = 2131951774;

  public static int d1 = 2131951926;

  public static int d2 = 2131952064;

  public static int d3 = 2131952143;

  public static int d4 = 2131952229;

  public static int d5 = 2131952293;

  public static int d6 = 2131952388;

  public static int d7 = 2131952537;

  public static int d8 = 2131952656;

  public static int d9 = 2131952800;

  public static int da = 2131952879;

  public static int db = 2131952944;

  public static int dc = 2131953031;

  public static int dd = 2131953109;

  public static int de = 2131953237;

  public static int df = 2131953333;

  public static int dg = 2131953494;

  public static int dh = 2131953578;

  public static int di = 2131953647;

  public static int dj = 2131953740;

  public static int dk = 2131953811;

  public static int dl = 2131953907;

  public static int dm = 2131954014;

  public static int e = 2131951624;

  public static int e0 = 2131951780;

  public static int e1 = 2131951927;

  public static int e2 = 2131952068;

  public static int e3 = 2131952144;

  public static int e4 = 2131952231;

  public static int e5 = 2131952294;

  public static int e6 = 2131952390;

  public static int e7 = 2131952539;

  public static int e8 = 2131952657;

  public static int e9 = 2131952801;

  public static int ea = 2131952880;

  public static int eb = 2131952945;

  public static int ec = 2131953036;

  public static int ed = 2131953123;

  public static int ee = 2131953239;

  public static int ef = 2131953334;

  public static int eg = 2131953495;

  public static int eh = 2131953579;

  public static int ei = 2131953648;

  public static int ej = 2131953741;

  public static int ek = 2131953812;

  public static int el = 2131953908;

  public static int em = 2131954015;

  public static int f = 2131951625;

  public static int f0 = 2131951840;

  public static int f1 = 2131951928;

  public static int f2 = 2131952073;

  public static int f3 = 2131952145;

  public static int f4 = 2131952233;

  public static int f5 = 2131952295;

  public static int f6 = 2131952391;

  public static int f7 = 2131952540;

  public static int f8 = 2131952658;

  public static int f9 = 2131952807;

  public static int fa = 2131952881;

  public static int fb = 2131952947;

  public static int fc = 2131953037;

  public static int fd = 2131953130;

  public static int fe = 2131953240;

  public static int ff = 2131953335;

  public static int fg = 2131953496;

  public static int fh = 2131953580;

  public static int fi = 2131953649;

  public static int fj = 2131953742;

  public static int fk = 2131953813;

  public static int fl = 2131953909;

  public static int fm = 2131954016;

  public static int g = 2131951626;

  public static int g0 = 2131951841;

  public static int g1 = 2131951929;

  public static int g2 = 2131952074;

  public static int g3 = 2131952146;

  public static int g4 = 2131952234;

  public static int g5 = 2131952296;

  public static int g6 = 2131952392;

  public static int g7 = 2131952541;

  public static int g8 = 2131952659;

  public static int g9 = 2131952808;

  public static int ga = 2131952882;

  public static int gb = 2131952948;

  public static int gc = 2131953038;

  public static int gd = 2131953134;

  public static int ge = 2131953248;

  public static int gf = 2131953336;

  public static int gg = 2131953497;

  public static int gh = 2131953581;

  public static int gi = 2131953651;

  public static int gj = 2131953743;

  public static int gk = 2131953814;

  public static int gl = 2131953910;

  public static int gm = 2131954017;

  public static int h = 2131951628;

  public static int h0 = 2131951842;

  public static int h1 = 2131951930;

  public static int h2 = 2131952075;

  public static int h3 = 2131952147;

  public static int h4 = 2131952235;

  public static int h5 = 2131952298;

  public static int h6 = 2131952393;

  public static int h7 = 2131952542;

  public static int h8 = 2131952660;

  public static int h9 = 2131952809;

  public static int ha = 2131952883;

  public static int hb = 2131952949;

  public static int hc = 2131953039;

  public static int hd = 2131953138;

  public static int he = 2131953254;

  public static int hf = 2131953337;

  public static int hg = 2131953499;

  public static int hh = 2131953589;

  public static int hi = 2131953652;

  public static int hj = 2131953745;

  public static int hk = 2131953815;

  public static int hl = 2131953911;

  public static int hm = 2131954018;

  public static int i = 2131951629;

  public static int i0 = 2131951848;

  public static int i1 = 2131951977;

  public static int i2 = 2131952077;

  public static int i3 = 2131952148;

  public static int i4 = 2131952236;

  public static int i5 = 2131952299;

  public static int i6 = 2131952395;

  public static int i7 = 2131952543;

  public static int i8 = 2131952664;

  public static int i9 = 2131952810;

  public static int ia = 2131952884;

  public static int ib = 2131952950;

  public static int ic = 2131953040;

  public static int id = 2131953141;

  public static int ie = 2131953255;

  public static int if3 = 2131953338;

  public static int ig = 2131953502;

  public static int ih = 2131953590;

  public static int ii = 2131953653;

  public static int ij = 2131953746;

  public static int ik = 2131953816;

  public static int il = 2131953912;

  public static int im = 2131954019;

  public static int j = 2131951630;

  public static int j0 = 2131951849;

  public static int j1 = 2131951978;

  public static int j2 = 2131952078;

  public static int j3 = 2131952149;

  public static int j4 = 2131952237;

  public static int j5 = 2131952300;

  public static int j6 = 2131952396;

  public static int j7 = 2131952544;

  public static int j8 = 2131952665;

  public static int j9 = 2131952811;

  public static int ja = 2131952885;

  public static int jb = 2131952954;

  public static int jc = 2131953041;

  public static int jd = 2131953144;

  public static int je = 2131953269;

  public static int jf = 2131953339;

  public static int jg = 2131953503;

  public static int jh = 2131953591;

  public static int ji = 2131953654;

  public static int jj = 2131953747;

  public static int jk = 2131953817;

  public static int jl = 2131953913;

  public static int jm = 2131954058;

  public static int k = 2131951631;

  public static int k0 = 2131951850;

  public static int k1 = 2131951979;

  public static int k2 = 2131952079;

  public static int k3 = 2131952150;

  public static int k4 = 2131952238;

  public static int k5 = 2131952304;

  public static int k6 = 2131952397;

  public static int k7 = 2131952545;

  public static int k8 = 2131952666;

  public static int k9 = 2131952813;

  public static int ka = 2131952886;

  public static int kb = 2131952955;

  public static int kc = 2131953042;

  public static int kd = 2131953145;

  public static int ke = 2131953272;

  public static int kf = 2131953343;

  public static int kg = 2131953507;

  public static int kh = 2131953592;

  public static int ki = 2131953655;

  public static int kj = 2131953748;

  public static int kk = 2131953818;

  public static int kl = 2131953914;

  public static int km = 2131954059;

  public static int l = 2131951635;

  public static int l0 = 2131951851;

  public static int l1 = 2131951980;

  public static int l2 = 2131952080;

  public static int l3 = 2131952151;

  public static int l4 = 2131952239;

  public static int l5 = 2131952307;

  public static int l6 = 2131952398;

  public static int l7 = 2131952546;

  public static int l8 = 2131952667;

  public static int l9 = 2131952820;

  public static int la = 2131952887;

  public static int lb = 2131952957;

  public static int lc = 2131953043;

  public static int ld = 2131953148;

  public static int le = 2131953273;

  public static int lf = 2131953344;

  public static int lg = 2131953508;

  public static int lh = 2131953593;

  public static int li = 2131953658;

  public static int lj = 2131953749;

  public static int lk = 2131953819;

  public static int ll = 2131953915;

  public static int lm = 2131954060;

  public static int m = 2131951649;

  public static int m0 = 2131951852;

  public static int m1 = 2131951981;

  public static int m2 = 2131952082;

  public static int m3 = 2131952152;

  public static int m4 = 2131952240;

  public static int m5 = 2131952308;

  public static int m6 = 2131952401;

  public static int m7 = 2131952547;

  public static int m8 = 2131952668;

  public static int m9 = 2131952821;

  public static int ma = 2131952888;

  public static int mb = 2131952958;

  public static int mc = 2131953044;

  public static int md = 2131953149;

  public static int me = 2131953274;

  public static int mf = 2131953345;

  public static int mg = 2131953509;

  public static int mh = 2131953594;

  public static int mi = 2131953676;

  public static int mj = 2131953750;

  public static int mk = 2131953820;

  public static int ml = 2131953916;

  public static int mm = 2131954061;

  public static int n = 2131951650;

  public static int n0 = 2131951853;

  public static int n1 = 2131951982;

  public static int n2 = 2131952083;

  public static int n3 = 2131952153;

  public static int n4 = 2131952243;

  public static int n5 = 2131952309;

  public static int n6 = 2131952402;

  public static int n7 = 2131952548;

  public static int n8 = 2131952669;

  public static int n9 = 2131952822;

  public static int na = 2131952889;

  public static int nb = 2131952960;

  public static int nc = 2131953046;

  public static int nd = 2131953154;

  public static int ne = 2131953275;

  public static int nf = 2131953346;

  public static int ng = 2131953510;

  public static int nh = 2131953595;

  public static int ni = 2131953677;

  public static int nj = 2131953751;

  public static int nk = 2131953821;

  public static int nl = 2131953917;

  public static int nm = 2131954062;

  public static int o = 2131951651;

  public static int o0 = 2131951854;

  public static int o1 = 2131951983;

  public static int o2 = 2131952084;

  public static int o3 = 2131952158;

  public static int o4 = 2131952244;

  public static int o5 = 2131952310;

  public static int o6 = 2131952403;

  public static int o7 = 2131952572;

  public static int o8 = 2131952670;

  public static int o9 = 2131952823;

  public static int oa = 2131952890;

  public static int ob = 2131952961;

  public static int oc = 2131953047;

  public static int od = 2131953159;

  public static int oe = 2131953276;

  public static int of = 2131953348;

  public static int og = 2131953511;

  public static int oh = 2131953596;

  public static int oi = 2131953678;

  public static int oj = 2131953753;

  public static int ok = 2131953822;

  public static int ol = 2131953918;

  public static int om = 2131954063;

  public static int p = 2131951673;

  public static int p0 = 2131951855;

  public static int p1 = 2131951986;

  public static int p2 = 2131952085;

  public static int p3 = 2131952159;

  public static int p4 = 2131952245;

  public static int p5 = 2131952311;

  public static int p6 = 2131952419;

  public static int p7 = 2131952573;

  public static int p8 = 2131952671;

  public static int p9 = 2131952824;

  public static int pa = 2131952891;

  public static int pb = 2131952962;

  public static int pc = 2131953048;

  public static int pd = 2131953161;

  public static int pe = 2131953282;

  public static int pf = 2131953351;

  public static int pg = 2131953512;

  public static int ph = 2131953597;

  public static int pi = 2131953680;

  public static int pj = 2131953754;

  public static int pk = 2131953823;

  public static int pl = 2131953924;

  public static int q = 2131951674;

  public static int q0 = 2131951856;

  public static int q1 = 2131951994;

  public static int q2 = 2131952086;

  public static int q3 = 2131952160;

  public static int q4 = 2131952249;

  public static int q5 = 2131952312;

  public static int q6 = 2131952420;

  public static int q7 = 2131952574;

  public static int q8 = 2131952672;

  public static int q9 = 2131952825;

  public static int qa = 2131952892;

  public static int qb = 2131952963;

  public static int qc = 2131953049;

  public static int qd = 2131953167;

  public static int qe = 2131953283;

  public static int qf = 2131953353;

  public static int qg = 2131953513;

  public static int qh = 2131953598;

  public static int qi = 2131953688;

  public static int qj = 2131953755;

  public static int qk = 2131953826;

  public static int ql = 2131953925;

  public static int r = 2131951675;

  public static int r0 = 2131951857;

  public static int r1 = 2131951995;

  public static int r2 = 2131952091;

  public static int r3 = 2131952161;

  public static int r4 = 2131952250;

  public static int r5 = 2131952314;

  public static int r6 = 2131952421;

  public static int r7 = 2131952575;

  public static int r8 = 2131952673;

  public static int r9 = 2131952826;

  public static int ra = 2131952893;

  public static int rb = 2131952964;

  public static int rc = 2131953050;

  public static int rd = 2131953168;

  public static int re = 2131953284;

  public static int rf = 2131953354;

  public static int rg = 2131953514;

  public static int rh = 2131953599;

  public static int ri = 2131953689;

  public static int rj = 2131953756;

  public static int rk = 2131953827;

  public static int rl = 2131953930;

  public static int s = 2131951676;

  public static int s0 = 2131951872;

  public static int s1 = 2131952009;

  public static int s2 = 2131952092;

  public static int s3 = 2131952162;

  public static int s4 = 2131952251;

  public static int s5 = 2131952315;

  public static int s6 = 2131952422;

  public static int s7 = 2131952606;

  public static int s8 = 2131952674;

  public static int s9 = 2131952827;

  public static int sa = 2131952894;

  public static int sb = 2131952965;

  public static int sc = 2131953051;

  public static int sd = 2131953169;

  public static int se = 2131953285;

  public static int sf = 2131953360;

  public static int sg = 2131953515;

  public static int sh = 2131953601;

  public static int si = 2131953693;

  public static int sj = 2131953757;

  public static int sk = 2131953829;

  public static int sl = 2131953931;

  public static int t = 2131951677;

  public static int t0 = 2131951873;

  public static int t1 = 2131952010;

  public static int t2 = 2131952093;

  public static int t3 = 2131952164;

  public static int t4 = 2131952252;

  public static int t5 = 2131952323;

  public static int t6 = 2131952423;

  public static int t7 = 2131952607;

  public static int t8 = 2131952675;

  public static int t9 = 2131952828;

  public static int ta = 2131952895;

  public static int tb = 2131952966;

  public static int tc = 2131953052;

  public static int td = 2131953170;

  public static int te = 2131953286;

  public static int tf = 2131953361;

  public static int tg = 2131953516;

  public static int th = 2131953602;

  public static int ti = 2131953694;

  public static int tj = 2131953759;

  public static int tk = 2131953830;

  public static int tl = 2131953932;

  public static int u = 2131951678;

  public static int u0 = 2131951874;

  public static int u1 = 2131952012;

  public static int u2 = 2131952094;

  public static int u3 = 2131952165;

  public static int u4 = 2131952253;

  public static int u5 = 2131952324;

  public static int u6 = 2131952427;

  public static int u7 = 2131952608;

  public static int u8 = 2131952676;

  public static int u9 = 2131952829;

  public static int ua = 2131952896;

  public static int ub = 2131952967;

  public static int uc = 2131953053;

  public static int ud = 2131953171;

  public static int ue = 2131953289;

  public static int uf = 2131953363;

  public static int ug = 2131953517;

  public static int uh = 2131953603;

  public static int ui = 2131953697;

  public static int uj = 2131953760;

  public static int uk = 2131953831;

  public static int ul = 2131953933;

  public static int v = 2131951679;

  public static int v0 = 2131951876;

  public static int v1 = 2131952013;

  public static int v2 = 2131952095;

  public static int v3 = 2131952168;

  public static int v4 = 2131952254;

  public static int v5 = 2131952325;

  public static int v6 = 2131952432;

  public static int v7 = 2131952610;

  public static int v8 = 2131952677;

  public static int v9 = 2131952830;

  public static int va = 2131952897;

  public static int vb = 2131952968;

  public static int vc = 2131953054;

  public static int vd = 2131953173;

  public static int ve = 2131953290;

  public static int vf = 2131953364;

  public static int vg = 2131953518;

  public static int vh = 2131953604;

  public static int vi = 2131953698;

  public static int vj = 2131953761;

  public static int vk = 2131953832;

  public static int vl = 2131953934;

  public static int w = 2131951680;

  public static int w0 = 2131951877;

  public static int w1 = 2131952014;

  public static int w2 = 2131952096;

  public static int w3 = 2131952169;

  public static int w4 = 2131952257;

  public static int w5 = 2131952326;

  public static int w6 = 2131952433;

  public static int w7 = 2131952611;

  public static int w8 = 2131952678;

  public static int w9 = 2131952831;

  public static int wa = 2131952898;

  public static int wb = 2131952969;

  public static int wc = 2131953055;

  public static int wd = 2131953175;

  public static int we = 2131953292;

  public static int wf = 2131953365;

  public static int wg = 2131953519;

  public static int wh = 2131953605;

  public static int wi = 2131953702;

  public static int wj = 2131953763;

  public static int wk = 2131953838;

  public static int wl = 2131953935;

  public static int x = 2131951684;

  public static int x0 = 2131951878;

  public static int x1 = 2131952016;

  public static int x2 = 2131952097;

  public static int x3 = 2131952170;

  public static int x4 = 2131952258;

  public static int x5 = 2131952327;

  public static int x6 = 2131952434;

  public static int x7 = 2131952612;

  public static int x8 = 2131952679;

  public static int x9 = 2131952835;

  public static int xa = 2131952899;

  public static int xb = 2131952970;

  public static int xc = 2131953056;

  public static int xd = 2131953176;

  public static int xe = 2131953293;

  public static int xf = 2131953366;

  public static int xg = 2131953520;

  public static int xh = 2131953606;

  public static int xi = 2131953703;

  public static int xj = 2131953764;

  public static int xk = 2131953839;

  public static int xl = 2131953938;

  public static int y = 2131951685;

  public static int y0 = 2131951879;

  public static int y1 = 2131952018;

  public static int y2 = 2131952098;

  public static int y3 = 2131952173;

  public static int y4 = 2131952259;

  public static int y5 = 2131952330;

  public static int y6 = 2131952435;

  public static int y7 = 2131952615;

  public static int y8 = 2131952680;

  public static int y9 = 2131952836;

  public static int ya = 2131952900;

  public static int yb = 2131952971;

  public static int yc = 2131953057;

  public static int yd = 2131953179;

  public static int ye = 2131953297;

  public static int yf = 2131953419;

  public static int yg = 2131953521;

  public static int yh = 2131953607;

  public static int yi = 2131953704;

  public static int yj = 2131953766;

  public static int yk = 2131953841;

  public static int yl = 2131953940;

  public static int z = 2131951686;

  public static int z0 = 2131951881;

  public static int z1 = 2131952020;

  public static int z2 = 2131952099;

  public static int z3 = 2131952176;

  public static int z4 = 2131952260;

  public static int z5 = 2131952331;

  public static int z6 = 2131952436;

  public static int z7 = 2131952616;

  public static int z8 = 2131952682;

  public static int z9 = 2131952838;

  public static int za = 2131952901;

  public static int zb = 2131952974;

  public static int zc = 2131953058;

  public static int zd = 2131953180;

  public static int ze = 2131953299;

  public static int zf = 2131953420;

  public static int zg = 2131953522;

  public static int zh = 2131953608;

  public static int zi = 2131953705;

  public static int zj = 2131953768;

  public static int zk = 2131953843;

  public static int zl = 2131953947;
  /**
   * Each field from here on reads the member of the same name from app.resources.R. If that member
   * is renamed or removed, this line stops compiling, so changes to R must be mirrored here. The
   * read happens once, during class initialization. The JVM finishes that initialization before
   * any thread can read one of these fields, so every reader starts from the copied value. A later
   * assignment to one of these fields does not change R itself.
   */
  public static int about_title = app.resources.R.string.about_title;
  public static int accountDeletedMessage = app.resources.R.string.accountDeletedMessage;
  public static int accountDeletedTitle = app.resources.R.string.accountDeletedTitle;
  public static int achievementShareTypeFourHigh = app.resources.R.string.achievementShareTypeFourHigh;
  public static int achievementShareTypeFourLow = app.resources.R.string.achievementShareTypeFourLow;
  public static int achievementShareTypeOne = app.resources.R.string.achievementShareTypeOne;
  public static int achievementShareTypeThree = app.resources.R.string.achievementShareTypeThree;
  public static int achievementShareTypeTwo = app.resources.R.string.achievementShareTypeTwo;
  public static int addGroupTitle = app.resources.R.string.addGroupTitle;
  public static int adPageTitleFifth = app.resources.R.string.adPageTitleFifth;
  public static int adPageTitleFirst = app.resources.R.string.adPageTitleFirst;
  public static int adPageTitleFourth = app.resources.R.string.adPageTitleFourth;
  public static int adPageTitleSecond = app.resources.R.string.adPageTitleSecond;
  public static int adPageTitleThird = app.resources.R.string.adPageTitleThird;
  public static int alertsChannelDescription = app.resources.R.string.alertsChannelDescription;
  public static int alertsChannelName = app.resources.R.string.alertsChannelName;
  public static int alertsChannelTitle = app.resources.R.string.alertsChannelTitle;
  public static int almostDoneButtonText = app.resources.R.string.almostDoneButtonText;
  public static int alphabetDownloadCancel = app.resources.R.string.alphabetDownloadCancel;
  public static int alphabetDownloadConfirm = app.resources.R.string.alphabetDownloadConfirm;
  public static int alphabetDownloadMessage = app.resources.R.string.alphabetDownloadMessage;
  public static int alphabetDownloadTitle = app.resources.R.string.alphabetDownloadTitle;
  public static int animations_description = app.resources.R.string.animations_description;
  public static int animations_title = app.resources.R.string.animations_title;
  public static int appearance_extra_title = app.resources.R.string.appearance_extra_title;
  public static int appearance_title = app.resources.R.string.appearance_title;
  public static int authErrorUnknown = app.resources.R.string.authErrorUnknown;
  public static int autoAdvanceMessage = app.resources.R.string.autoAdvanceMessage;
  public static int barSubtitle = app.resources.R.string.barSubtitle;
  public static int begin_note = app.resources.R.string.begin_note;
  public static int billing_error_message = app.resources.R.string.billing_error_message;
  public static int billing_error_title = app.resources.R.string.billing_error_title;
  /**
   * The value here is whatever R.string.billingKey holds, copied like the other aliases. Nothing
   * in this class looks up the text behind that id.
   */
  public static int billingKey = app.resources.R.string.billingKey;
  public static int bonusFeatureText = app.resources.R.string.bonusFeatureText;
  public static int buttonCancel = app.resources.R.string.buttonCancel;
  public static int buttonDelete = app.resources.R.string.buttonDelete;
  public static int buttonLoginNo = app.resources.R.string.buttonLoginNo;
  public static int buttonLoginYes = app.resources.R.string.buttonLoginYes;
  public static int buttonReset = app.resources.R.string.buttonReset;
  public static int buttonResetCancel = app.resources.R.string.buttonResetCancel;
  public static int buyButtonText = app.resources.R.string.buyButtonText;
  public static int buyButtonTextOpen = app.resources.R.string.buyButtonTextOpen;
  public static int cameraPermissionMessage = app.resources.R.string.cameraPermissionMessage;
  public static int cameraPermissionTitle = app.resources.R.string.cameraPermissionTitle;
  public static int cancelButton = app.resources.R.string.cancelButton;
  public static int carouselTitle = app.resources.R.string.carouselTitle;
  public static int category_label = app.resources.R.string.category_label;
  public static int categoryDescription = app.resources.R.string.categoryDescription;
  public static int categoryLabel = app.resources.R.string.categoryLabel;
  public static int categoryTitle = app.resources.R.string.categoryTitle;
  /**
   * Upper-case names such as this one are ordinary static fields and are read the same way as the
   * camel-case ones. The name must match the R member exactly, including case, or the reference
   * will not compile.
   */
  public static int CHALLENGE_CORRECT = app.resources.R.string.CHALLENGE_CORRECT;
  public static int CHALLENGE_EFFECT = app.resources.R.string.CHALLENGE_EFFECT;
  public static int CHALLENGE_ENDS_IN = app.resources.R.string.CHALLENGE_ENDS_IN;
  public static int CHALLENGE_INCORRECT = app.resources.R.string.CHALLENGE_INCORRECT;
  public static int CHALLENGE_SHARE = app.resources.R.string.CHALLENGE_SHARE;
  public static int CHALLENGE_START_BUTTON = app.resources.R.string.CHALLENGE_START_BUTTON;
  public static int CHALLENGE_START_TITLE = app.resources.R.string.CHALLENGE_START_TITLE;
  public static int CHALLENGE_TIME_LEFT = app.resources.R.string.CHALLENGE_TIME_LEFT;
  public static int challengeDescription = app.resources.R.string.challengeDescription;
  public static int challengeLoadError = app.resources.R.string.challengeLoadError;
  public static int challengeNotificationMessage = app.resources.R.string.challengeNotificationMessage;
  public static int challengeNotificationTitle = app.resources.R.string.challengeNotificationTitle;
  public static int challengeTitle = app.resources.R.string.challengeTitle;
  public static int changeLanguageMessage = app.resources.R.string.changeLanguageMessage;
  public static int changeLanguageTitle = app.resources.R.string.changeLanguageTitle;
  public static int chaptersDescription = app.resources.R.string.chaptersDescription;
  public static int chaptersTitle = app.resources.R.string.chaptersTitle;
  public static int checkedLabel = app.resources.R.string.checkedLabel;
  public static int choiceTitle = app.resources.R.string.choiceTitle;
  public static int closeConfirmMessage = app.resources.R.string.closeConfirmMessage;
  public static int closeConfirmNegative = app.resources.R.string.closeConfirmNegative;
  public static int closeConfirmPositive = app.resources.R.string.closeConfirmPositive;
  public static int closeConfirmTitle = app.resources.R.string.closeConfirmTitle;
  public static int closeDescription = app.resources.R.string.closeDescription;
  public static int closeLabel = app.resources.R.string.closeLabel;
  public static int closeTitle = app.resources.R.string.closeTitle;
  public static int coinFeatureText = app.resources.R.string.coinFeatureText;
  public static int confirmButton = app.resources.R.string.confirmButton;
  public static int confirmDownloadMessage = app.resources.R.string.confirmDownloadMessage;
  public static int confirmDownloadNegative = app.resources.R.string.confirmDownloadNegative;
  public static int confirmDownloadPositive = app.resources.R.string.confirmDownloadPositive;
  public static int confirmDownloadTitle = app.resources.R.string.confirmDownloadTitle;
  public static int connectionErrorMessage = app.resources.R.string.connectionErrorMessage;
  public static int connectionErrorTitle = app.resources.R.string.connectionErrorTitle;
  public static int consentAgree = app.resources.R.string.consentAgree;
  public static int consentDescription = app.resources.R.string.consentDescription;
  public static int consonantsTitle = app.resources.R.string.consonantsTitle;
  public static int continueButton = app.resources.R.string.continueButton;
  public static int continueLabel = app.resources.R.string.continueLabel;
  public static int continueText = app.resources.R.string.continueText;
  public static int copyDescription = app.resources.R.string.copyDescription;
  public static int copyFavoriteExistingCourse = app.resources.R.string.copyFavoriteExistingCourse;
  public static int copyFavoriteNegative = app.resources.R.string.copyFavoriteNegative;
  public static int copyFavoriteNewCourse = app.resources.R.string.copyFavoriteNewCourse;
  public static int copyFavoritePositive = app.resources.R.string.copyFavoritePositive;
  public static int copyTitle = app.resources.R.string.copyTitle;
  public static int correct_answers = app.resources.R.string.correct_answers;
  public static int correctAnswersTitle = app.resources.R.string.correctAnswersTitle;
  /**
   * This field and the next both read R.string members. Which of the two a caller picks is decided
   * outside this class, which holds no selection logic of its own.
   */
  public static int COUNT_LABEL_ONE = app.resources.R.string.COUNT_LABEL_ONE;
  public static int COUNT_LABEL_OTHER = app.resources.R.string.COUNT_LABEL_OTHER;
  public static int countFormat = app.resources.R.string.countFormat;
  public static int countOne = app.resources.R.string.countOne;
  public static int course_description = app.resources.R.string.course_description;
  public static int course_purchase_text = app.resources.R.string.course_purchase_text;
  public static int course_title = app.resources.R.string.course_title;
  public static int course_transferred_description = app.resources.R.string.course_transferred_description;
  public static int courseLevelPrefix = app.resources.R.string.courseLevelPrefix;
  public static int coursesCountText = app.resources.R.string.coursesCountText;
  public static int createAccountLabel = app.resources.R.string.createAccountLabel;
  public static int crownFeatureText = app.resources.R.string.crownFeatureText;
  public static int deepLinkDescription = app.resources.R.string.deepLinkDescription;
  public static int deepLinkTitle = app.resources.R.string.deepLinkTitle;
  public static int deleteCourseCancel = app.resources.R.string.deleteCourseCancel;
  public static int deleteCourseConfirm = app.resources.R.string.deleteCourseConfirm;
  public static int deleteCourseMessage = app.resources.R.string.deleteCourseMessage;
  public static int deleteModeAction = app.resources.R.string.deleteModeAction;
  public static int deleteModeTitle = app.resources.R.string.deleteModeTitle;
  public static int deleteSelectedMessage = app.resources.R.string.deleteSelectedMessage;
  public static int deleteSelectedNegative = app.resources.R.string.deleteSelectedNegative;
  public static int deleteSelectedPositive = app.resources.R.string.deleteSelectedPositive;
  public static int deleteSelectedTitle = app.resources.R.string.deleteSelectedTitle;
  public static int deselectAll = app.resources.R.string.deselectAll;
  public static int dialog_referrer = app.resources.R.string.dialog_referrer;
  public static int discard_photo_message = app.resources.R.string.discard_photo_message;
  public static int discard_photo_negative = app.resources.R.string.discard_photo_negative;
  public static int discard_photo_positive = app.resources.R.string.discard_photo_positive;
  public static int discount_percent = app.resources.R.string.discount_percent;
  public static int discountFormat = app.resources.R.string.discountFormat;
  public static int discountPercent = app.resources.R.string.discountPercent;
  public static int displayModeDescription = app.resources.R.string.displayModeDescription;
  public static int displayModeTitle = app.resources.R.string.displayModeTitle;
  public static int displayModeUnavailableMessage = app.resources.R.string.displayModeUnavailableMessage;
  public static int displayModeUnavailableTitle = app.resources.R.string.displayModeUnavailableTitle;
  public static int download_dialog_cancel = app.resources.R.string.download_dialog_cancel;
  public static int download_dialog_confirm = app.resources.R.string.download_dialog_confirm;
  public static int download_dialog_message = app.resources.R.string.download_dialog_message;
  public static int download_dialog_message_open = app.resources.R.string.download_dialog_message_open;
  public static int download_dialog_title = app.resources.R.string.download_dialog_title;
  public static int download_level_full_message = app.resources.R.string.download_level_full_message;
  public static int download_level_message = app.resources.R.string.download_level_message;
  public static int download_level_negative = app.resources.R.string.download_level_negative;
  public static int download_level_positive = app.resources.R.string.download_level_positive;
  public static int download_level_title = app.resources.R.string.download_level_title;
  public static int downloadPromptAccept = app.resources.R.string.downloadPromptAccept;
  public static int downloadPromptDecline = app.resources.R.string.downloadPromptDecline;
  public static int downloadPromptText = app.resources.R.string.downloadPromptText;
  public static int downloadPromptTitle = app.resources.R.string.downloadPromptTitle;
  public static int downloadSubtitle = app.resources.R.string.downloadSubtitle;
  public static int downloadTitle = app.resources.R.string.downloadTitle;
  public static int downloadUnavailableMessage = app.resources.R.string.downloadUnavailableMessage;
  public static int downloadUnavailableText = app.resources.R.string.downloadUnavailableText;
  public static int downloadUnavailableTitle = app.resources.R.string.downloadUnavailableTitle;
  public static int easyHintsAdded = app.resources.R.string.easyHintsAdded;
  public static int edit_name_title = app.resources.R.string.edit_name_title;
  public static int edit_photo_title = app.resources.R.string.edit_photo_title;
  public static int editDescription = app.resources.R.string.editDescription;
  public static int editRestoreDescription = app.resources.R.string.editRestoreDescription;
  public static int editSubgroupDescription = app.resources.R.string.editSubgroupDescription;
  public static int editTitle = app.resources.R.string.editTitle;
  public static int emailInUseError = app.resources.R.string.emailInUseError;
  public static int emailNotConfirmedMessage = app.resources.R.string.emailNotConfirmedMessage;
  public static int emailNotConfirmedTitle = app.resources.R.string.emailNotConfirmedTitle;
  public static int emailStoreError = app.resources.R.string.emailStoreError;
  public static int emailSuggestionAccept = app.resources.R.string.emailSuggestionAccept;
  public static int emailSuggestionDecline = app.resources.R.string.emailSuggestionDecline;
  public static int emailSuggestionMessage = app.resources.R.string.emailSuggestionMessage;
  public static int emailSuggestionTitle = app.resources.R.string.emailSuggestionTitle;
  public static int empty_filter_text = app.resources.R.string.empty_filter_text;
  public static int emptyCredentialsMessage = app.resources.R.string.emptyCredentialsMessage;
  public static int emptyCredentialsTitle = app.resources.R.string.emptyCredentialsTitle;
  public static int emptyEmailMessage = app.resources.R.string.emptyEmailMessage;
  public static int emptyEmailTitle = app.resources.R.string.emptyEmailTitle;
  public static int emptyPasswordMessage = app.resources.R.string.emptyPasswordMessage;
  public static int emptyPasswordTitle = app.resources.R.string.emptyPasswordTitle;
  public static int emptyStateMessage = app.resources.R.string.emptyStateMessage;
  public static int enableNotificationsMessage = app.resources.R.string.enableNotificationsMessage;
  public static int enableNotificationsNegative = app.resources.R.string.enableNotificationsNegative;
  public static int enableNotificationsPositive = app.resources.R.string.enableNotificationsPositive;
  public static int enableNotificationsTitle = app.resources.R.string.enableNotificationsTitle;
  public static int end_note = app.resources.R.string.end_note;
  public static int endGamePhrasesTitle = app.resources.R.string.endGamePhrasesTitle;
  public static int endGamePointer = app.resources.R.string.endGamePointer;
  public static int endGamePointerHighlight = app.resources.R.string.endGamePointerHighlight;
  public static int endGameWordsTitle = app.resources.R.string.endGameWordsTitle;
  public static int engagementChannelDescription = app.resources.R.string.engagementChannelDescription;
  public static int engagementChannelName = app.resources.R.string.engagementChannelName;
  public static int engagementChannelTitle = app.resources.R.string.engagementChannelTitle;
  public static int error_message = app.resources.R.string.error_message;
  public static int error_title = app.resources.R.string.error_title;
  public static int errorMessage = app.resources.R.string.errorMessage;
  public static int errorTitle = app.resources.R.string.errorTitle;
  public static int exception_add = app.resources.R.string.exception_add;
  public static int exception_remove = app.resources.R.string.exception_remove;
  public static int exit_dialog_first_button = app.resources.R.string.exit_dialog_first_button;
  public static int exit_dialog_message = app.resources.R.string.exit_dialog_message;
  public static int exit_dialog_second_button = app.resources.R.string.exit_dialog_second_button;
  public static int exit_dialog_title = app.resources.R.string.exit_dialog_title;
  public static int exitDialogLeave = app.resources.R.string.exitDialogLeave;
  public static int exitDialogMessage = app.resources.R.string.exitDialogMessage;
  public static int exitDialogStay = app.resources.R.string.exitDialogStay;
  public static int exitDialogTitle = app.resources.R.string.exitDialogTitle;
  public static int exitLabel = app.resources.R.string.exitLabel;
  public static int exploreLimitSubtitle = app.resources.R.string.exploreLimitSubtitle;
  public static int exploreLimitValue = app.resources.R.string.exploreLimitValue;
  public static int falseText = app.resources.R.string.falseText;
  public static int family_members_count = app.resources.R.string.family_members_count;
  public static int familyAvailableSeats = app.resources.R.string.familyAvailableSeats;
  public static int familyManageMembers = app.resources.R.string.familyManageMembers;
  public static int familyMembersCount = app.resources.R.string.familyMembersCount;
  public static int familyMembersText = app.resources.R.string.familyMembersText;
  public static int familyMembersTitle = app.resources.R.string.familyMembersTitle;
  public static int familyMemberYou = app.resources.R.string.familyMemberYou;
  public static int familyPlanTitle = app.resources.R.string.familyPlanTitle;
  public static int familyRevokeCancel = app.resources.R.string.familyRevokeCancel;
  public static int familyRevokeConfirm = app.resources.R.string.familyRevokeConfirm;
  public static int familyRevokedMessage = app.resources.R.string.familyRevokedMessage;
  public static int familyRevokeMessage = app.resources.R.string.familyRevokeMessage;
  public static int familyRevokeTitle = app.resources.R.string.familyRevokeTitle;
  public static int familyStatusAccepted = app.resources.R.string.familyStatusAccepted;
  public static int familyStatusOwner = app.resources.R.string.familyStatusOwner;
  public static int familyStatusPending = app.resources.R.string.familyStatusPending;
  public static int familyTotalSeats = app.resources.R.string.familyTotalSeats;
  public static int familyTrialPrice = app.resources.R.string.familyTrialPrice;
  public static int favesItem1 = app.resources.R.string.favesItem1;
  public static int favesItem2 = app.resources.R.string.favesItem2;
  public static int favesItem3 = app.resources.R.string.favesItem3;
  public static int favesItem4 = app.resources.R.string.favesItem4;
  public static int favesTitle = app.resources.R.string.favesTitle;
  public static int favoriteAlreadyAdded = app.resources.R.string.favoriteAlreadyAdded;
  public static int favoriteCopied = app.resources.R.string.favoriteCopied;
  public static int favoriteDescription = app.resources.R.string.favoriteDescription;
  public static int favoriteDialogTitle = app.resources.R.string.favoriteDialogTitle;
  public static int favoriteLanguageUnavailable = app.resources.R.string.favoriteLanguageUnavailable;
  public static int favoriteNotFound = app.resources.R.string.favoriteNotFound;
  public static int favoritesGroupName = app.resources.R.string.favoritesGroupName;
  public static int favoritesLimitSubtitle = app.resources.R.string.favoritesLimitSubtitle;
  public static int favoritesLimitTitle = app.resources.R.string.favoritesLimitTitle;
  public static int favoritesLimitValue = app.resources.R.string.favoritesLimitValue;
  public static int favoriteSubscriptionRequired = app.resources.R.string.favoriteSubscriptionRequired;
  public static int favoriteSyncNotAllowed = app.resources.R.string.favoriteSyncNotAllowed;
  public static int favoriteTitle = app.resources.R.string.favoriteTitle;
  public static int featureLabel1 = app.resources.R.string.featureLabel1;
  public static int featureLabel2 = app.resources.R.string.featureLabel2;
  public static int featureLabel3 = app.resources.R.string.featureLabel3;
  public static int featureLabel4 = app.resources.R.string.featureLabel4;
  public static int featureLabel5 = app.resources.R.string.featureLabel5;
  public static int featureLabel6 = app.resources.R.string.featureLabel6;
  public static int featureLabel7 = app.resources.R.string.featureLabel7;
  public static int filterMasteredTitle = app.resources.R.string.filterMasteredTitle;
  public static int filterPartialTitle = app.resources.R.string.filterPartialTitle;
  public static int filterReviewTitle = app.resources.R.string.filterReviewTitle;
  public static int finalButtonLabel = app.resources.R.string.finalButtonLabel;
  public static int finalMonthlyPrice = app.resources.R.string.finalMonthlyPrice;
  public static int finalTitleFormat = app.resources.R.string.finalTitleFormat;
  public static int finishButton = app.resources.R.string.finishButton;
  public static int firstChoiceDescription = app.resources.R.string.firstChoiceDescription;
  public static int firstChoiceTitle = app.resources.R.string.firstChoiceTitle;
  public static int firstFilterTitle = app.resources.R.string.firstFilterTitle;
  public static int firstLabel = app.resources.R.string.firstLabel;
  public static int firstOrderTitle = app.resources.R.string.firstOrderTitle;
  public static int firstTextLabel = app.resources.R.string.firstTextLabel;
  public static int flowerFeatureText = app.resources.R.string.flowerFeatureText;
  public static int flowers_description = app.resources.R.string.flowers_description;
  public static int flowers_title = app.resources.R.string.flowers_title;
  public static int flowers_transferred_description = app.resources.R.string.flowers_transferred_description;
  public static int flowersChannelDescription = app.resources.R.string.flowersChannelDescription;
  public static int flowersChannelTitle = app.resources.R.string.flowersChannelTitle;
  public static int focusButtonText = app.resources.R.string.focusButtonText;
  public static int focusOption1 = app.resources.R.string.focusOption1;
  public static int focusOption2 = app.resources.R.string.focusOption2;
  public static int focusOption3 = app.resources.R.string.focusOption3;
  public static int focusOption4 = app.resources.R.string.focusOption4;
  public static int font_size_title = app.resources.R.string.font_size_title;
  public static int footerTextChecked = app.resources.R.string.footerTextChecked;
  public static int footerTextUnchecked = app.resources.R.string.footerTextUnchecked;
  public static int formal = app.resources.R.string.formal;
  public static int formal_label = app.resources.R.string.formal_label;
  public static int formalityOptionOne = app.resources.R.string.formalityOptionOne;
  public static int formalityOptionZero = app.resources.R.string.formalityOptionZero;
  public static int formalityTitle = app.resources.R.string.formalityTitle;
  public static int formalLabel = app.resources.R.string.formalLabel;
  public static int fourthFilterTitle = app.resources.R.string.fourthFilterTitle;
  public static int free_trial_description = app.resources.R.string.free_trial_description;
  public static int genderOptionOne = app.resources.R.string.genderOptionOne;
  public static int genderOptionTwo = app.resources.R.string.genderOptionTwo;
  public static int genderTitle = app.resources.R.string.genderTitle;
  public static int generalItemDescription = app.resources.R.string.generalItemDescription;
  public static int generalItemTitle = app.resources.R.string.generalItemTitle;
  public static int genericError = app.resources.R.string.genericError;
  public static int goal_average_minutes = app.resources.R.string.goal_average_minutes;
  public static int goal_daily_minutes = app.resources.R.string.goal_daily_minutes;
  public static int goal_less_than_last_week = app.resources.R.string.goal_less_than_last_week;
  public static int goal_minutes_format = app.resources.R.string.goal_minutes_format;
  public static int goal_more_than_last_week = app.resources.R.string.goal_more_than_last_week;
  public static int goal_same_as_last_week = app.resources.R.string.goal_same_as_last_week;
  public static int goal_today_minutes = app.resources.R.string.goal_today_minutes;
  public static int goalCount = app.resources.R.string.goalCount;
  public static int goalCountApp2 = app.resources.R.string.goalCountApp2;
  public static int goalDescription = app.resources.R.string.goalDescription;
  public static int goalDescriptionIntense = app.resources.R.string.goalDescriptionIntense;
  public static int goalDescriptionLight = app.resources.R.string.goalDescriptionLight;
  public static int goalDescriptionRegular = app.resources.R.string.goalDescriptionRegular;
  public static int goalDescriptionSerious = app.resources.R.string.goalDescriptionSerious;
  public static int goalDescriptionSubtopic3 = app.resources.R.string.goalDescriptionSubtopic3;
  public static int goalDetailFormat = app.resources.R.string.goalDetailFormat;
  public static int goalInfo = app.resources.R.string.goalInfo;
  public static int goalInfoApp2 = app.resources.R.string.goalInfoApp2;
  public static int goalReachedInfo = app.resources.R.string.goalReachedInfo;
  public static int goalScreenTitle = app.resources.R.string.goalScreenTitle;
  public static int goalTitle = app.resources.R.string.goalTitle;
  public static int goalTitleApp2 = app.resources.R.string.goalTitleApp2;
  public static int goalTitleFormat = app.resources.R.string.goalTitleFormat;
  public static int graph_label_first_plural = app.resources.R.string.graph_label_first_plural;
  public static int graph_label_first_single = app.resources.R.string.graph_label_first_single;
  public static int graph_label_fourth_plural = app.resources.R.string.graph_label_fourth_plural;
  public static int graph_label_fourth_single = app.resources.R.string.graph_label_fourth_single;
  public static int graph_label_second_plural = app.resources.R.string.graph_label_second_plural;
  public static int graph_label_second_single = app.resources.R.string.graph_label_second_single;
  public static int graph_label_third_plural = app.resources.R.string.graph_label_third_plural;
  public static int graph_label_third_single = app.resources.R.string.graph_label_third_single;
  public static int groupButtonLabel = app.resources.R.string.groupButtonLabel;
  public static int groupCount = app.resources.R.string.groupCount;
  public static int groupCountMany = app.resources.R.string.groupCountMany;
  public static int groupCountOne = app.resources.R.string.groupCountOne;
  public static int groupCountWp = app.resources.R.string.groupCountWp;
  public static int groupModeAction = app.resources.R.string.groupModeAction;
  public static int groupModeTitle = app.resources.R.string.groupModeTitle;
  public static int hands_free_title = app.resources.R.string.hands_free_title;
  public static int handsfreeItem1 = app.resources.R.string.handsfreeItem1;
  public static int handsfreeItem2 = app.resources.R.string.handsfreeItem2;
  public static int handsfreeItem3 = app.resources.R.string.handsfreeItem3;
  public static int handsfreeTitle = app.resources.R.string.handsfreeTitle;
  public static int header_title_16 = app.resources.R.string.header_title_16;
  public static int header_title_16_alt = app.resources.R.string.header_title_16_alt;
  public static int header_title_18 = app.resources.R.string.header_title_18;
  public static int header_title_21 = app.resources.R.string.header_title_21;
  public static int header_title_24 = app.resources.R.string.header_title_24;
  public static int header_title_29 = app.resources.R.string.header_title_29;
  public static int header_title_31 = app.resources.R.string.header_title_31;
  public static int header_title_32 = app.resources.R.string.header_title_32;
  public static int header_title_34 = app.resources.R.string.header_title_34;
  public static int header_title_36 = app.resources.R.string.header_title_36;
  public static int header_title_4 = app.resources.R.string.header_title_4;
  public static int header_title_40 = app.resources.R.string.header_title_40;
  public static int header_title_8 = app.resources.R.string.header_title_8;
  public static int header_title_9 = app.resources.R.string.header_title_9;
  public static int hiddenTextLabel = app.resources.R.string.hiddenTextLabel;
  public static int hideOptionOne = app.resources.R.string.hideOptionOne;
  public static int hideOptionZero = app.resources.R.string.hideOptionZero;
  public static int hideTitlePhrases = app.resources.R.string.hideTitlePhrases;
  public static int hideTitleWords = app.resources.R.string.hideTitleWords;
  public static int highlightPhrasesOption1 = app.resources.R.string.highlightPhrasesOption1;
  public static int highlightPhrasesOption2 = app.resources.R.string.highlightPhrasesOption2;
  public static int highlightPhrasesOption3 = app.resources.R.string.highlightPhrasesOption3;
  public static int highlightPhrasesOption4 = app.resources.R.string.highlightPhrasesOption4;
  public static int highlightPhrasesOption5 = app.resources.R.string.highlightPhrasesOption5;
  public static int highlightPhrasesOption6 = app.resources.R.string.highlightPhrasesOption6;
  public static int highlightTitle = app.resources.R.string.highlightTitle;
  public static int highlightWordsOption1 = app.resources.R.string.highlightWordsOption1;
  public static int highlightWordsOption2 = app.resources.R.string.highlightWordsOption2;
  public static int highlightWordsOption3 = app.resources.R.string.highlightWordsOption3;
  public static int highlightWordsOption4 = app.resources.R.string.highlightWordsOption4;
  public static int highlightWordsOption5 = app.resources.R.string.highlightWordsOption5;
  public static int highlightWordsOption6 = app.resources.R.string.highlightWordsOption6;
  public static int hintMessage = app.resources.R.string.hintMessage;
  public static int hintNextText = app.resources.R.string.hintNextText;
  public static int hintWithCount = app.resources.R.string.hintWithCount;
  public static int history_title = app.resources.R.string.history_title;
  public static int individualPlanTitle = app.resources.R.string.individualPlanTitle;
  public static int info_text_format = app.resources.R.string.info_text_format;
  public static int info_toolbar_action = app.resources.R.string.info_toolbar_action;
  public static int infoButtonText = app.resources.R.string.infoButtonText;
  public static int infoIntroTitle = app.resources.R.string.infoIntroTitle;
  public static int informal = app.resources.R.string.informal;
  public static int informal_label = app.resources.R.string.informal_label;
  public static int informalLabel = app.resources.R.string.informalLabel;
  public static int infoTitle = app.resources.R.string.infoTitle;
  public static int infoUnavailableMessage = app.resources.R.string.infoUnavailableMessage;
  public static int infoUnavailableTitle = app.resources.R.string.infoUnavailableTitle;
  public static int introMessage = app.resources.R.string.introMessage;
  public static int invalidCredential = app.resources.R.string.invalidCredential;
  public static int invalidEmailMessage = app.resources.R.string.invalidEmailMessage;
  public static int invalidEmailTitle = app.resources.R.string.invalidEmailTitle;
  public static int invalidOrderMessage = app.resources.R.string.invalidOrderMessage;
  public static int invalidOrderTitle = app.resources.R.string.invalidOrderTitle;
  public static int invalidRecipientEmail = app.resources.R.string.invalidRecipientEmail;
  public static int inviteInfo = app.resources.R.string.inviteInfo;
  public static int itemCount = app.resources.R.string.itemCount;
  public static int itemCountMany = app.resources.R.string.itemCountMany;
  public static int itemCountOne = app.resources.R.string.itemCountOne;
  public static int itemCountWp = app.resources.R.string.itemCountWp;
  public static int itemLimit = app.resources.R.string.itemLimit;
  public static int itemLimitWp = app.resources.R.string.itemLimitWp;
  public static int items_label = app.resources.R.string.items_label;
  public static int itemsCount = app.resources.R.string.itemsCount;
  public static int itemsCountAlternate = app.resources.R.string.itemsCountAlternate;
  public static int jumpSpeedDescription = app.resources.R.string.jumpSpeedDescription;
  public static int jumpSpeedTitle = app.resources.R.string.jumpSpeedTitle;
  public static int jumpSpeedUnavailableMessage = app.resources.R.string.jumpSpeedUnavailableMessage;
  public static int jumpSpeedUnavailableTitle = app.resources.R.string.jumpSpeedUnavailableTitle;
  public static int knownPhrasesTitle = app.resources.R.string.knownPhrasesTitle;
  public static int knownWordsTitle = app.resources.R.string.knownWordsTitle;
  public static int labelItem14 = app.resources.R.string.labelItem14;
  public static int labelItem17 = app.resources.R.string.labelItem17;
  public static int labelItem18 = app.resources.R.string.labelItem18;
  public static int labelItem2 = app.resources.R.string.labelItem2;
  public static int labelItem21 = app.resources.R.string.labelItem21;
  public static int labelItem24 = app.resources.R.string.labelItem24;
  public static int labelItem27 = app.resources.R.string.labelItem27;
  public static int labelItem29 = app.resources.R.string.labelItem29;
  public static int labelItem30 = app.resources.R.string.labelItem30;
  public static int labelItem3 = app.resources.R.string.labelItem3;
  public static int labelItem34 = app.resources.R.string.labelItem34;
  public static int labelItem36 = app.resources.R.string.labelItem36;
  public static int labelItem38 = app.resources.R.string.labelItem38;
  public static int labelItem4 = app.resources.R.string.labelItem4;
  public static int labelItem40 = app.resources.R.string.labelItem40;
  public static int labelItem5 = app.resources.R.string.labelItem5;
  public static int labelItem55 = app.resources.R.string.labelItem55;
  public static int labelItem6 = app.resources.R.string.labelItem6;
  public static int labelItem7 = app.resources.R.string.labelItem7;
  public static int labelItem8 = app.resources.R.string.labelItem8;
  public static int labelItem89 = app.resources.R.string.labelItem89;
  public static int labelItem9 = app.resources.R.string.labelItem9;
  public static int labelLogin = app.resources.R.string.labelLogin;
  public static int labelLogout = app.resources.R.string.labelLogout;
  public static int labelOption1 = app.resources.R.string.labelOption1;
  public static int labelOption2 = app.resources.R.string.labelOption2;
  public static int language_dialog_content = app.resources.R.string.language_dialog_content;
  public static int languageUnavailableNegative = app.resources.R.string.languageUnavailableNegative;
  public static int languageUnavailablePositive = app.resources.R.string.languageUnavailablePositive;
  public static int lastLevelTitle = app.resources.R.string.lastLevelTitle;
  public static int learn_games_title = app.resources.R.string.learn_games_title;
  public static int leaveModeMessage = app.resources.R.string.leaveModeMessage;
  public static int leaveModeNegative = app.resources.R.string.leaveModeNegative;
  public static int leaveModePositive = app.resources.R.string.leaveModePositive;
  public static int leaveModeTitle = app.resources.R.string.leaveModeTitle;
  public static int lesson_label = app.resources.R.string.lesson_label;
  public static int lessonsCountPlural = app.resources.R.string.lessonsCountPlural;
  public static int lessonsCountSingle = app.resources.R.string.lessonsCountSingle;
  public static int letterCount = app.resources.R.string.letterCount;
  public static int lettersCount = app.resources.R.string.lettersCount;
  public static int lettersStatus = app.resources.R.string.lettersStatus;
  public static int lettersTitle = app.resources.R.string.lettersTitle;
  public static int lettersTitleFirst = app.resources.R.string.lettersTitleFirst;
  public static int lettersTitleSecond = app.resources.R.string.lettersTitleSecond;
  public static int levelHintFormat = app.resources.R.string.levelHintFormat;
  public static int levelListTitle = app.resources.R.string.levelListTitle;
  public static int levelOption1 = app.resources.R.string.levelOption1;
  public static int levelOption2 = app.resources.R.string.levelOption2;
  public static int levelOption3 = app.resources.R.string.levelOption3;
  public static int levelOption4 = app.resources.R.string.levelOption4;
  public static int levelOption5 = app.resources.R.string.levelOption5;
  public static int levelReply2 = app.resources.R.string.levelReply2;
  public static int levelReply3 = app.resources.R.string.levelReply3;
  public static int levelReply4 = app.resources.R.string.levelReply4;
  public static int levelReply5 = app.resources.R.string.levelReply5;
  public static int levelReplyDefault = app.resources.R.string.levelReplyDefault;
  public static int levelsItem1 = app.resources.R.string.levelsItem1;
  public static int levelsItem2 = app.resources.R.string.levelsItem2;
  public static int levelsItem3 = app.resources.R.string.levelsItem3;
  public static int levelsItem4 = app.resources.R.string.levelsItem4;
  public static int levelsTitle = app.resources.R.string.levelsTitle;
  public static int levelTitle = app.resources.R.string.levelTitle;
  public static int levelTitle1 = app.resources.R.string.levelTitle1;
  public static int levelTitle2 = app.resources.R.string.levelTitle2;
  public static int levelTitle3 = app.resources.R.string.levelTitle3;
  public static int levelTitle4 = app.resources.R.string.levelTitle4;
  public static int levelTitle5 = app.resources.R.string.levelTitle5;
  public static int lifetimeAllActivated = app.resources.R.string.lifetimeAllActivated;
  public static int lifetimeCourseActivated = app.resources.R.string.lifetimeCourseActivated;
  public static int lifetimePlanDescription = app.resources.R.string.lifetimePlanDescription;
  public static int lifetimePlanName = app.resources.R.string.lifetimePlanName;
  public static int lifetimePrice = app.resources.R.string.lifetimePrice;
  public static int listTitle = app.resources.R.string.listTitle;
  public static int loadErrorMessage = app.resources.R.string.loadErrorMessage;
  public static int loadingTitle = app.resources.R.string.loadingTitle;
  public static int locked_game_message = app.resources.R.string.locked_game_message;
  public static int locked_game_title = app.resources.R.string.locked_game_title;
  public static int lockedDialogMessage = app.resources.R.string.lockedDialogMessage;
  public static int lockedDialogTitle = app.resources.R.string.lockedDialogTitle;
  public static int lockedExamplesMessage = app.resources.R.string.lockedExamplesMessage;
  public static int lockedExamplesTitle = app.resources.R.string.lockedExamplesTitle;
  public static int lockedLevelAccept = app.resources.R.string.lockedLevelAccept;
  public static int lockedLevelDecline = app.resources.R.string.lockedLevelDecline;
  public static int lockedLevelText = app.resources.R.string.lockedLevelText;
  public static int lockedLevelTitle = app.resources.R.string.lockedLevelTitle;
  public static int lockedMessage = app.resources.R.string.lockedMessage;
  public static int lockedNegative = app.resources.R.string.lockedNegative;
  public static int lockedPositive = app.resources.R.string.lockedPositive;
  public static int lockedTitle = app.resources.R.string.lockedTitle;
  public static int logOutCancel = app.resources.R.string.logOutCancel;
  public static int logOutConfirm = app.resources.R.string.logOutConfirm;
  public static int logOutMessage = app.resources.R.string.logOutMessage;
  public static int logOutTitle = app.resources.R.string.logOutTitle;
  public static int mail_info_first = app.resources.R.string.mail_info_first;
  public static int mail_info_second = app.resources.R.string.mail_info_second;
  /**
   * Like every alias here, this field copies an int id from R.string. Any text behind that id is
   * resolved by whatever code passes the id on.
   */
  public static int mediaRootId = app.resources.R.string.mediaRootId;
  public static int messageDeleteAccount = app.resources.R.string.messageDeleteAccount;
  public static int messageLocked = app.resources.R.string.messageLocked;
  public static int messageLogin = app.resources.R.string.messageLogin;
  public static int messageMaxReached = app.resources.R.string.messageMaxReached;
  public static int messageResetDone = app.resources.R.string.messageResetDone;
  public static int messageResetProgress = app.resources.R.string.messageResetProgress;
  public static int micHint = app.resources.R.string.micHint;
  public static int micPermissionFirstButton = app.resources.R.string.micPermissionFirstButton;
  public static int micPermissionMessage = app.resources.R.string.micPermissionMessage;
  public static int micPermissionSecondButton = app.resources.R.string.micPermissionSecondButton;
  public static int micPermissionTitle = app.resources.R.string.micPermissionTitle;
  public static int minimumLevelsButton = app.resources.R.string.minimumLevelsButton;
  public static int minimumLevelsText = app.resources.R.string.minimumLevelsText;
  public static int minimumLevelsTitle = app.resources.R.string.minimumLevelsTitle;
  public static int mobileDownloadMessage = app.resources.R.string.mobileDownloadMessage;
  public static int mobileDownloadNo = app.resources.R.string.mobileDownloadNo;
  public static int mobileDownloadTitle = app.resources.R.string.mobileDownloadTitle;
  public static int mobileDownloadYes = app.resources.R.string.mobileDownloadYes;
  public static int modeNormal = app.resources.R.string.modeNormal;
  public static int modeReversed = app.resources.R.string.modeReversed;
  public static int month = app.resources.R.string.month;
  public static int monthlyPriceInfo = app.resources.R.string.monthlyPriceInfo;
  public static int monthsUnit = app.resources.R.string.monthsUnit;
  public static int monthUnit = app.resources.R.string.monthUnit;
  public static int more_title = app.resources.R.string.more_title;
  public static int moreLocked = app.resources.R.string.moreLocked;
  public static int morePhraseLevels = app.resources.R.string.morePhraseLevels;
  public static int moreUnlocked = app.resources.R.string.moreUnlocked;
  public static int moreWordLevels = app.resources.R.string.moreWordLevels;
  public static int moveDescription = app.resources.R.string.moveDescription;
  public static int moveModeTitle = app.resources.R.string.moveModeTitle;
  public static int moveTitle = app.resources.R.string.moveTitle;
  public static int multiMonthPriceInfo = app.resources.R.string.multiMonthPriceInfo;
  public static int nextButtonText = app.resources.R.string.nextButtonText;
  public static int nextLabel = app.resources.R.string.nextLabel;
  public static int nextText = app.resources.R.string.nextText;
  public static int no_connection_message = app.resources.R.string.no_connection_message;
  public static int no_connection_title = app.resources.R.string.no_connection_title;
  public static int noAccountCreate = app.resources.R.string.noAccountCreate;
  public static int noAccountDismiss = app.resources.R.string.noAccountDismiss;
  public static int noAccountMessage = app.resources.R.string.noAccountMessage;
  public static int noAccountTitle = app.resources.R.string.noAccountTitle;
  public static int noConnectionMessage = app.resources.R.string.noConnectionMessage;
  public static int noConnectionTitle = app.resources.R.string.noConnectionTitle;
  public static int notEnoughItemsMessage = app.resources.R.string.notEnoughItemsMessage;
  public static int notEnoughItemsTitle = app.resources.R.string.notEnoughItemsTitle;
  public static int nothing_to_transfer = app.resources.R.string.nothing_to_transfer;
  public static int notification12Message = app.resources.R.string.notification12Message;
  public static int notification12Title = app.resources.R.string.notification12Title;
  public static int notification13Message = app.resources.R.string.notification13Message;
  public static int notification13Title = app.resources.R.string.notification13Title;
  public static int notification2FirstButton = app.resources.R.string.notification2FirstButton;
  public static int notification2SecondButton = app.resources.R.string.notification2SecondButton;
  public static int notification3Message = app.resources.R.string.notification3Message;
  public static int notification3Subtitle = app.resources.R.string.notification3Subtitle;
  public static int notification3Title = app.resources.R.string.notification3Title;
  public static int notification4Message = app.resources.R.string.notification4Message;
  public static int notification4Subtitle = app.resources.R.string.notification4Subtitle;
  public static int notification4Title = app.resources.R.string.notification4Title;
  public static int notification54FirstButton = app.resources.R.string.notification54FirstButton;
  public static int notification54Message = app.resources.R.string.notification54Message;
  public static int notification54SecondButton = app.resources.R.string.notification54SecondButton;
  public static int notification54Title = app.resources.R.string.notification54Title;
  public static int notification5Message = app.resources.R.string.notification5Message;
  public static int notification5Title = app.resources.R.string.notification5Title;
  public static int notification6Message = app.resources.R.string.notification6Message;
  public static int notification6Title = app.resources.R.string.notification6Title;
  public static int notification7FirstButton = app.resources.R.string.notification7FirstButton;
  public static int notification7Message = app.resources.R.string.notification7Message;
  public static int notification7SecondButton = app.resources.R.string.notification7SecondButton;
  public static int notification7Title = app.resources.R.string.notification7Title;
  public static int notification8Message = app.resources.R.string.notification8Message;
  public static int notification8SecondButton = app.resources.R.string.notification8SecondButton;
  public static int notification8Title = app.resources.R.string.notification8Title;
  public static int notification9Message = app.resources.R.string.notification9Message;
  public static int notification9SecondButton = app.resources.R.string.notification9SecondButton;
  public static int notification9Title = app.resources.R.string.notification9Title;
  public static int notificationActionClose = app.resources.R.string.notificationActionClose;
  public static int notificationActionOpen = app.resources.R.string.notificationActionOpen;
  public static int notificationActionShare = app.resources.R.string.notificationActionShare;
  public static int notificationActionShareDismiss = app.resources.R.string.notificationActionShareDismiss;
  public static int notificationsHeading = app.resources.R.string.notificationsHeading;
  public static int notificationsInfo1 = app.resources.R.string.notificationsInfo1;
  public static int notificationsInfo2 = app.resources.R.string.notificationsInfo2;
  public static int notificationSingleButton = app.resources.R.string.notificationSingleButton;
  public static int notificationsTitle = app.resources.R.string.notificationsTitle;
  public static int offer_price_monthly = app.resources.R.string.offer_price_monthly;
  public static int offer_price_trial = app.resources.R.string.offer_price_trial;
  public static int offer_price_yearly = app.resources.R.string.offer_price_yearly;
  public static int offer_title_subscription = app.resources.R.string.offer_title_subscription;
  public static int offerActivated = app.resources.R.string.offerActivated;
  public static int offerDescriptionFormat = app.resources.R.string.offerDescriptionFormat;
  public static int offerSavingsHalfYear = app.resources.R.string.offerSavingsHalfYear;
  public static int offerSavingsYear = app.resources.R.string.offerSavingsYear;
  public static int offerSubtitle = app.resources.R.string.offerSubtitle;
  public static int offerTitleFormat = app.resources.R.string.offerTitleFormat;
  public static int offerUnavailableMessage = app.resources.R.string.offerUnavailableMessage;
  public static int offerUnavailableTitle = app.resources.R.string.offerUnavailableTitle;
  public static int okButton = app.resources.R.string.okButton;
  public static int onb_notify_allow = app.resources.R.string.onb_notify_allow;
  public static int onb_offer_continue = app.resources.R.string.onb_offer_continue;
  public static int onb_offer_discount = app.resources.R.string.onb_offer_discount;
  public static int onb_offer_monthly_price = app.resources.R.string.onb_offer_monthly_price;
  public static int onb_offer_save_percent = app.resources.R.string.onb_offer_save_percent;
  public static int onb_offer_switch_off_text = app.resources.R.string.onb_offer_switch_off_text;
  public static int onb_offer_switch_on_text = app.resources.R.string.onb_offer_switch_on_text;
  public static int onb_offer_title_off = app.resources.R.string.onb_offer_title_off;
  public static int onb_offer_title_on = app.resources.R.string.onb_offer_title_on;
  public static int onb_offer_yearly_price = app.resources.R.string.onb_offer_yearly_price;
  public static int oneTimePriceFormat = app.resources.R.string.oneTimePriceFormat;
  public static int optionsMessageApp2 = app.resources.R.string.optionsMessageApp2;
  public static int optionsMessageOther = app.resources.R.string.optionsMessageOther;
  public static int optionsTitleApp2 = app.resources.R.string.optionsTitleApp2;
  public static int optionsTitleOther = app.resources.R.string.optionsTitleOther;
  public static int optionsUnavailableMessage = app.resources.R.string.optionsUnavailableMessage;
  public static int optionsUnavailableTitle = app.resources.R.string.optionsUnavailableTitle;
  public static int orderIdHint = app.resources.R.string.orderIdHint;
  public static int pageTitleFirst = app.resources.R.string.pageTitleFirst;
  public static int pageTitleSecond = app.resources.R.string.pageTitleSecond;
  public static int pageTitleThird = app.resources.R.string.pageTitleThird;
  public static int partOfSpeechTitle = app.resources.R.string.partOfSpeechTitle;
  public static int pauseFormat = app.resources.R.string.pauseFormat;
  public static int paywallDescription = app.resources.R.string.paywallDescription;
  public static int paywallMessage = app.resources.R.string.paywallMessage;
  public static int paywallNegative = app.resources.R.string.paywallNegative;
  public static int paywallPositive = app.resources.R.string.paywallPositive;
  public static int paywallStats = app.resources.R.string.paywallStats;
  public static int paywallTitle = app.resources.R.string.paywallTitle;
  public static int per_year = app.resources.R.string.per_year;
  public static int perHalfYear = app.resources.R.string.perHalfYear;
  public static int periodDefault = app.resources.R.string.periodDefault;
  public static int periodLabel = app.resources.R.string.periodLabel;
  public static int periodSixMonths = app.resources.R.string.periodSixMonths;
  public static int personalizationSubtitle = app.resources.R.string.personalizationSubtitle;
  public static int personalizationTitle = app.resources.R.string.personalizationTitle;
  public static int perYear = app.resources.R.string.perYear;
  public static int phraseCount = app.resources.R.string.phraseCount;
  public static int phrasesCountFormat = app.resources.R.string.phrasesCountFormat;
  public static int phrasesCountText = app.resources.R.string.phrasesCountText;
  public static int phrasesSpeedDescription = app.resources.R.string.phrasesSpeedDescription;
  public static int phrasesSpeedTitle = app.resources.R.string.phrasesSpeedTitle;
  public static int phrasesStatus = app.resources.R.string.phrasesStatus;
  public static int phrasesSummaryFormat = app.resources.R.string.phrasesSummaryFormat;
  public static int placementBeginnerDescription = app.resources.R.string.placementBeginnerDescription;
  public static int placementLevelDescription = app.resources.R.string.placementLevelDescription;
  public static int placementLevelTitle = app.resources.R.string.placementLevelTitle;
  public static int placementNextBeginner = app.resources.R.string.placementNextBeginner;
  public static int placementNextOther = app.resources.R.string.placementNextOther;
  public static int planBadgeFamily = app.resources.R.string.planBadgeFamily;
  public static int planBadgeFamilyCompact = app.resources.R.string.planBadgeFamilyCompact;
  public static int planBadgeSubscription = app.resources.R.string.planBadgeSubscription;
  public static int planBadgeSubscriptionCompact = app.resources.R.string.planBadgeSubscriptionCompact;
  public static int planPrice = app.resources.R.string.planPrice;
  public static int planSubtitle = app.resources.R.string.planSubtitle;
  public static int planSubtitleFeatured = app.resources.R.string.planSubtitleFeatured;
  public static int planTitle = app.resources.R.string.planTitle;
  public static int planTitleCompact = app.resources.R.string.planTitleCompact;
  public static int playbackRateFormat = app.resources.R.string.playbackRateFormat;
  public static int playServicesMissing = app.resources.R.string.playServicesMissing;
  public static int practiceText = app.resources.R.string.practiceText;
  public static int premiumChannelDescription = app.resources.R.string.premiumChannelDescription;
  public static int premiumChannelTitle = app.resources.R.string.premiumChannelTitle;
  public static int premiumHeaderText = app.resources.R.string.premiumHeaderText;
  public static int premiumInfoTitle = app.resources.R.string.premiumInfoTitle;
  public static int premiumItem1 = app.resources.R.string.premiumItem1;
  public static int premiumItem2 = app.resources.R.string.premiumItem2;
  public static int premiumItem3 = app.resources.R.string.premiumItem3;
  public static int premiumItem4 = app.resources.R.string.premiumItem4;
  public static int premiumItem5 = app.resources.R.string.premiumItem5;
  public static int premiumLanguage = app.resources.R.string.premiumLanguage;
  public static int premiumLanguagePair = app.resources.R.string.premiumLanguagePair;
  public static int premiumTitle = app.resources.R.string.premiumTitle;
  public static int premiumWordsPhrases = app.resources.R.string.premiumWordsPhrases;
  public static int pricePerMonthDefault = app.resources.R.string.pricePerMonthDefault;
  public static int pricePerMonthSixMonths = app.resources.R.string.pricePerMonthSixMonths;
  public static int privacy_title = app.resources.R.string.privacy_title;
  public static int proceedButton = app.resources.R.string.proceedButton;
  public static int profileButtonText = app.resources.R.string.profileButtonText;
  public static int progressDescription1 = app.resources.R.string.progressDescription1;
  public static int progressDescription10 = app.resources.R.string.progressDescription10;
  public static int progressDescription11 = app.resources.R.string.progressDescription11;
  public static int progressDescription2 = app.resources.R.string.progressDescription2;
  public static int progressDescription3 = app.resources.R.string.progressDescription3;
  public static int progressDescription4 = app.resources.R.string.progressDescription4;
  public static int progressDescription5 = app.resources.R.string.progressDescription5;
  public static int progressDescription6 = app.resources.R.string.progressDescription6;
  public static int progressDescription7 = app.resources.R.string.progressDescription7;
  public static int progressDescription8 = app.resources.R.string.progressDescription8;
  public static int progressDescription9 = app.resources.R.string.progressDescription9;
  public static int progressStepFour = app.resources.R.string.progressStepFour;
  public static int progressStepOne = app.resources.R.string.progressStepOne;
  public static int progressStepThree = app.resources.R.string.progressStepThree;
  public static int progressStepTwo = app.resources.R.string.progressStepTwo;
  public static int progressTitle1 = app.resources.R.string.progressTitle1;
  public static int progressTitle10 = app.resources.R.string.progressTitle10;
  public static int progressTitle11 = app.resources.R.string.progressTitle11;
  public static int progressTitle2 = app.resources.R.string.progressTitle2;
  public static int progressTitle3 = app.resources.R.string.progressTitle3;
  public static int progressTitle4 = app.resources.R.string.progressTitle4;
  public static int progressTitle5 = app.resources.R.string.progressTitle5;
  public static int progressTitle6 = app.resources.R.string.progressTitle6;
  public static int progressTitle7 = app.resources.R.string.progressTitle7;
  public static int progressTitle8 = app.resources.R.string.progressTitle8;
  public static int progressTitle9 = app.resources.R.string.progressTitle9;
  public static int promo_left_button = app.resources.R.string.promo_left_button;
  public static int promo_message = app.resources.R.string.promo_message;
  public static int promo_right_button = app.resources.R.string.promo_right_button;
  public static int promoCodeAlreadyUsed = app.resources.R.string.promoCodeAlreadyUsed;
  public static int promoCodeApply = app.resources.R.string.promoCodeApply;
  public static int promoCodeClose = app.resources.R.string.promoCodeClose;
  public static int promoCodeDescription = app.resources.R.string.promoCodeDescription;
  public static int promoCodeEmpty = app.resources.R.string.promoCodeEmpty;
  public static int promoCodeFailed = app.resources.R.string.promoCodeFailed;
  public static int promoCodeInvalid = app.resources.R.string.promoCodeInvalid;
  public static int promoCodeSuccessTitle = app.resources.R.string.promoCodeSuccessTitle;
  public static int promoCodeTitle = app.resources.R.string.promoCodeTitle;
  public static int promoCodeTooManyRequests = app.resources.R.string.promoCodeTooManyRequests;
  public static int promotionsChannelDescription = app.resources.R.string.promotionsChannelDescription;
  public static int promotionsChannelName = app.resources.R.string.promotionsChannelName;
  public static int promotionsChannelTitle = app.resources.R.string.promotionsChannelTitle;
  public static int providerDialogClose = app.resources.R.string.providerDialogClose;
  public static int providerEmailName = app.resources.R.string.providerEmailName;
  public static int providerExistsEmailFormat = app.resources.R.string.providerExistsEmailFormat;
  public static int providerExistsFormat = app.resources.R.string.providerExistsFormat;
  public static int providerExistsMessage = app.resources.R.string.providerExistsMessage;
  public static int providerExistsTitle = app.resources.R.string.providerExistsTitle;
  public static int providerType3Name = app.resources.R.string.providerType3Name;
  public static int providerType4Name = app.resources.R.string.providerType4Name;
  public static int providerType5Name = app.resources.R.string.providerType5Name;
  public static int providerType6Name = app.resources.R.string.providerType6Name;
  public static int providerType7Name = app.resources.R.string.providerType7Name;
  public static int providerType8Name = app.resources.R.string.providerType8Name;
  public static int providerType9Name = app.resources.R.string.providerType9Name;
  public static int providerUpdateError = app.resources.R.string.providerUpdateError;
  public static int purchase_error_message = app.resources.R.string.purchase_error_message;
  public static int purchase_error_title = app.resources.R.string.purchase_error_title;
  public static int purchase_history_message = app.resources.R.string.purchase_history_message;
  public static int purchase_history_title = app.resources.R.string.purchase_history_title;
  public static int purchaseBlockedMessage = app.resources.R.string.purchaseBlockedMessage;
  public static int purchaseBlockedTitle = app.resources.R.string.purchaseBlockedTitle;
  public static int purchaseErrorMessage = app.resources.R.string.purchaseErrorMessage;
  public static int purchaseErrorTitle = app.resources.R.string.purchaseErrorTitle;
  public static int purchaseSuccessMessage = app.resources.R.string.purchaseSuccessMessage;
  public static int purchaseSuccessTitle = app.resources.R.string.purchaseSuccessTitle;
  public static int radioCount = app.resources.R.string.radioCount;
  public static int radioCountAlternate = app.resources.R.string.radioCountAlternate;
  public static int rateNotificationMessage = app.resources.R.string.rateNotificationMessage;
  public static int rateNotificationTitle = app.resources.R.string.rateNotificationTitle;
  public static int referralEarnText = app.resources.R.string.referralEarnText;
  public static int rejectedEmailMessage = app.resources.R.string.rejectedEmailMessage;
  public static int rejectedEmailTitle = app.resources.R.string.rejectedEmailTitle;
  public static int reminderActionText = app.resources.R.string.reminderActionText;
  public static int removedAccountDelete = app.resources.R.string.removedAccountDelete;
  public static int removedAccountKeep = app.resources.R.string.removedAccountKeep;
  public static int removedAccountMessage = app.resources.R.string.removedAccountMessage;
  public static int removedAccountTitle = app.resources.R.string.removedAccountTitle;
  public static int removeDescription = app.resources.R.string.removeDescription;
  public static int removeItemMessage = app.resources.R.string.removeItemMessage;
  public static int removeItemNegative = app.resources.R.string.removeItemNegative;
  public static int removeItemPositive = app.resources.R.string.removeItemPositive;
  public static int removeItemTitle = app.resources.R.string.removeItemTitle;
  public static int removeTitle = app.resources.R.string.removeTitle;
  public static int renameDescription = app.resources.R.string.renameDescription;
  public static int renameTitle = app.resources.R.string.renameTitle;
  public static int repeatLevelOneTitle = app.resources.R.string.repeatLevelOneTitle;
  public static int repeatLevelTwoTitle = app.resources.R.string.repeatLevelTwoTitle;
  public static int report_audio = app.resources.R.string.report_audio;
  public static int report_full_name = app.resources.R.string.report_full_name;
  public static int report_gender = app.resources.R.string.report_gender;
  public static int report_image = app.resources.R.string.report_image;
  public static int report_learn_word = app.resources.R.string.report_learn_word;
  public static int report_letter = app.resources.R.string.report_letter;
  public static int report_letter_case = app.resources.R.string.report_letter_case;
  public static int report_letter_example = app.resources.R.string.report_letter_example;
  public static int report_letter_sound = app.resources.R.string.report_letter_sound;
  public static int report_number = app.resources.R.string.report_number;
  public static int report_other = app.resources.R.string.report_other;
  public static int report_part_of_speech = app.resources.R.string.report_part_of_speech;
  public static int report_phoneme = app.resources.R.string.report_phoneme;
  public static int report_sound_info = app.resources.R.string.report_sound_info;
  public static int report_sound_name = app.resources.R.string.report_sound_name;
  public static int report_sound_notes = app.resources.R.string.report_sound_notes;
  public static int report_title = app.resources.R.string.report_title;
  public static int report_transcription = app.resources.R.string.report_transcription;
  public static int report_transliteration = app.resources.R.string.report_transliteration;
  public static int report_unavailable_message = app.resources.R.string.report_unavailable_message;
  public static int report_unavailable_title = app.resources.R.string.report_unavailable_title;
  public static int report_word_example = app.resources.R.string.report_word_example;
  public static int requestMethodError = app.resources.R.string.requestMethodError;
  public static int resetPasswordLabel = app.resources.R.string.resetPasswordLabel;
  public static int resetSentMessage = app.resources.R.string.resetSentMessage;
  public static int resetSentTitle = app.resources.R.string.resetSentTitle;
  public static int restoreCode2Message = app.resources.R.string.restoreCode2Message;
  public static int restoreCode2Title = app.resources.R.string.restoreCode2Title;
  public static int restoreCode3Message = app.resources.R.string.restoreCode3Message;
  public static int restoreCode3Title = app.resources.R.string.restoreCode3Title;
  public static int restoreDescription = app.resources.R.string.restoreDescription;
  public static int restoreTitle = app.resources.R.string.restoreTitle;
  public static int restoreUnavailableMessage = app.resources.R.string.restoreUnavailableMessage;
  public static int restoreUnavailableTitle = app.resources.R.string.restoreUnavailableTitle;
  public static int restrictedMessage = app.resources.R.string.restrictedMessage;
  public static int restrictedTitle = app.resources.R.string.restrictedTitle;
  public static int result_desc_a = app.resources.R.string.result_desc_a;
  public static int result_desc_a_alt = app.resources.R.string.result_desc_a_alt;
  public static int result_desc_b = app.resources.R.string.result_desc_b;
  public static int result_desc_b_alt = app.resources.R.string.result_desc_b_alt;
  public static int result_desc_c = app.resources.R.string.result_desc_c;
  public static int result_desc_c_alt = app.resources.R.string.result_desc_c_alt;
  public static int result_desc_d = app.resources.R.string.result_desc_d;
  public static int result_desc_d_alt = app.resources.R.string.result_desc_d_alt;
  public static int result_dialog_button = app.resources.R.string.result_dialog_button;
  public static int result_dialog_message = app.resources.R.string.result_dialog_message;
  public static int result_dialog_title = app.resources.R.string.result_dialog_title;
  public static int result_subtitle = app.resources.R.string.result_subtitle;
  public static int result_subtitle_end_round = app.resources.R.string.result_subtitle_end_round;
  public static int result_title = app.resources.R.string.result_title;
  public static int result_title_alt = app.resources.R.string.result_title_alt;
  public static int resultButtonLabel = app.resources.R.string.resultButtonLabel;
  public static int resultCardText = app.resources.R.string.resultCardText;
  public static int resultCardTextLevelOne = app.resources.R.string.resultCardTextLevelOne;
  public static int resultCountPhrases = app.resources.R.string.resultCountPhrases;
  public static int resultCountWords = app.resources.R.string.resultCountWords;
  public static int resultSubtitleFormat = app.resources.R.string.resultSubtitleFormat;
  public static int resultSubtitleLevelOne = app.resources.R.string.resultSubtitleLevelOne;
  public static int resultTitle = app.resources.R.string.resultTitle;
  public static int resultTitleFormat = app.resources.R.string.resultTitleFormat;
  public static int resultTitlePerfect = app.resources.R.string.resultTitlePerfect;
  public static int review_alphabet = app.resources.R.string.review_alphabet;
  public static int review_alphabet_count = app.resources.R.string.review_alphabet_count;
  public static int review_continuous_verbs = app.resources.R.string.review_continuous_verbs;
  public static int review_dates = app.resources.R.string.review_dates;
  public static int review_descriptor = app.resources.R.string.review_descriptor;
  public static int review_descriptor_count = app.resources.R.string.review_descriptor_count;
  public static int review_language = app.resources.R.string.review_language;
  public static int review_language_description = app.resources.R.string.review_language_description;
  public static int review_main_vocabulary = app.resources.R.string.review_main_vocabulary;
  public static int review_main_vocabulary_count = app.resources.R.string.review_main_vocabulary_count;
  public static int review_main_vocabulary_description = app.resources.R.string.review_main_vocabulary_description;
  public static int review_numbers = app.resources.R.string.review_numbers;
  public static int review_other_vocabulary = app.resources.R.string.review_other_vocabulary;
  public static int review_other_vocabulary_count = app.resources.R.string.review_other_vocabulary_count;
  public static int review_other_vocabulary_description = app.resources.R.string.review_other_vocabulary_description;
  public static int review_permanent_verbs = app.resources.R.string.review_permanent_verbs;
  public static int review_time_schedule = app.resources.R.string.review_time_schedule;
  public static int review_times = app.resources.R.string.review_times;
  public static int reviewAllTime = app.resources.R.string.reviewAllTime;
  public static int reviewDay = app.resources.R.string.reviewDay;
  public static int reviewLimitSubtitle = app.resources.R.string.reviewLimitSubtitle;
  public static int reviewLimitValue = app.resources.R.string.reviewLimitValue;
  public static int reviewMonth = app.resources.R.string.reviewMonth;
  public static int reviewSixMonths = app.resources.R.string.reviewSixMonths;
  public static int reviewsSubtitle = app.resources.R.string.reviewsSubtitle;
  public static int reviewThreeDays = app.resources.R.string.reviewThreeDays;
  public static int reviewThreeMonths = app.resources.R.string.reviewThreeMonths;
  public static int reviewTitle = app.resources.R.string.reviewTitle;
  public static int reviewTwoWeeks = app.resources.R.string.reviewTwoWeeks;
  public static int reviewWeek = app.resources.R.string.reviewWeek;
  public static int reviewYesterday = app.resources.R.string.reviewYesterday;
  public static int rootGroupTitle = app.resources.R.string.rootGroupTitle;
  public static int rulesLockedFirstButton = app.resources.R.string.rulesLockedFirstButton;
  public static int rulesLockedMessage = app.resources.R.string.rulesLockedMessage;
  public static int rulesLockedSecondButton = app.resources.R.string.rulesLockedSecondButton;
  public static int rulesLockedTitle = app.resources.R.string.rulesLockedTitle;
  public static int rulesMessage = app.resources.R.string.rulesMessage;
  public static int rulesStatus = app.resources.R.string.rulesStatus;
  public static int rulesTitle = app.resources.R.string.rulesTitle;
  public static int rulesTotal = app.resources.R.string.rulesTotal;
  public static int savingPercent = app.resources.R.string.savingPercent;
  public static int search_course_editText_hint = app.resources.R.string.search_course_editText_hint;
  public static int search_course_editText_translated_hint = app.resources.R.string.search_course_editText_translated_hint;
  public static int search_hint_one_language = app.resources.R.string.search_hint_one_language;
  public static int search_hint_two_languages = app.resources.R.string.search_hint_two_languages;
  public static int searchButton = app.resources.R.string.searchButton;
  public static int secondChoiceDescription = app.resources.R.string.secondChoiceDescription;
  public static int secondChoiceTitle = app.resources.R.string.secondChoiceTitle;
  public static int secondFilterTitle = app.resources.R.string.secondFilterTitle;
  public static int secondLabel = app.resources.R.string.secondLabel;
  public static int secondOrderTitle = app.resources.R.string.secondOrderTitle;
  public static int secondTextLabel = app.resources.R.string.secondTextLabel;
  public static int select_all = app.resources.R.string.select_all;
  public static int selectAll = app.resources.R.string.selectAll;
  public static int selectCourseTitle = app.resources.R.string.selectCourseTitle;
  public static int selected_count = app.resources.R.string.selected_count;
  public static int selected_count_format = app.resources.R.string.selected_count_format;
  public static int selectNativeTitle = app.resources.R.string.selectNativeTitle;
  public static int sentencesDescription = app.resources.R.string.sentencesDescription;
  public static int sentencesTitle = app.resources.R.string.sentencesTitle;
  public static int session_limit_message = app.resources.R.string.session_limit_message;
  public static int session_limit_title = app.resources.R.string.session_limit_title;
  public static int sessionExpiredMessage = app.resources.R.string.sessionExpiredMessage;
  public static int sessionExpiredTitle = app.resources.R.string.sessionExpiredTitle;
  public static int settingsSignInMessage = app.resources.R.string.settingsSignInMessage;
  public static int settingsSignInTitle = app.resources.R.string.settingsSignInTitle;
  public static int shareChooserTitle = app.resources.R.string.shareChooserTitle;
  public static int shareGameText = app.resources.R.string.shareGameText;
  public static int shareMessage = app.resources.R.string.shareMessage;
  public static int sharePlainText = app.resources.R.string.sharePlainText;
  public static int shareSubject = app.resources.R.string.shareSubject;
  public static int shareTitle = app.resources.R.string.shareTitle;
  public static int shortPasswordMessage = app.resources.R.string.shortPasswordMessage;
  public static int shortPasswordTitle = app.resources.R.string.shortPasswordTitle;
  public static int showFamilyPlan = app.resources.R.string.showFamilyPlan;
  public static int showIndividualPlans = app.resources.R.string.showIndividualPlans;
  public static int showLess = app.resources.R.string.showLess;
  public static int showMore = app.resources.R.string.showMore;
  public static int sign_out_message = app.resources.R.string.sign_out_message;
  public static int sign_out_negative = app.resources.R.string.sign_out_negative;
  public static int sign_out_positive = app.resources.R.string.sign_out_positive;
  public static int sign_out_title = app.resources.R.string.sign_out_title;
  public static int signInButtonText = app.resources.R.string.signInButtonText;
  public static int signInLabel = app.resources.R.string.signInLabel;
  public static int smartHintsAdded = app.resources.R.string.smartHintsAdded;
  public static int sortSecondTitle = app.resources.R.string.sortSecondTitle;
  public static int sortThirdTitle = app.resources.R.string.sortThirdTitle;
  public static int sound_description = app.resources.R.string.sound_description;
  public static int sound_title = app.resources.R.string.sound_title;
  public static int speaker_boy = app.resources.R.string.speaker_boy;
  public static int speaker_girl = app.resources.R.string.speaker_girl;
  public static int speaker_man = app.resources.R.string.speaker_man;
  public static int speaker_man_mid = app.resources.R.string.speaker_man_mid;
  public static int speaker_man_off = app.resources.R.string.speaker_man_off;
  public static int speaker_woman = app.resources.R.string.speaker_woman;
  public static int speaker_woman_mid = app.resources.R.string.speaker_woman_mid;
  public static int speaker_woman_off = app.resources.R.string.speaker_woman_off;
  public static int speechDisabledMessage = app.resources.R.string.speechDisabledMessage;
  public static int speechDisabledTitle = app.resources.R.string.speechDisabledTitle;
  public static int startTestLabel = app.resources.R.string.startTestLabel;
  public static int startTrial = app.resources.R.string.startTrial;
  public static int statsFormat = app.resources.R.string.statsFormat;
  public static int storeTabOffers = app.resources.R.string.storeTabOffers;
  public static int storeTabPlans = app.resources.R.string.storeTabPlans;
  public static int str_sendEmailError = app.resources.R.string.str_sendEmailError;
  public static int STREAK_TEXT_ONE = app.resources.R.string.STREAK_TEXT_ONE;
  public static int STREAK_TEXT_OTHER = app.resources.R.string.STREAK_TEXT_OTHER;
  public static int streakDaysPlural = app.resources.R.string.streakDaysPlural;
  public static int streakDaysSingular = app.resources.R.string.streakDaysSingular;
  public static int streakDescription = app.resources.R.string.streakDescription;
  public static int streakGoalChannelDescription = app.resources.R.string.streakGoalChannelDescription;
  public static int streakGoalChannelName = app.resources.R.string.streakGoalChannelName;
  public static int streakGoalChannelTitle = app.resources.R.string.streakGoalChannelTitle;
  public static int streakHeader = app.resources.R.string.streakHeader;
  public static int streakTitle = app.resources.R.string.streakTitle;
  public static int subcategory_label = app.resources.R.string.subcategory_label;
  public static int subscribedInfoDescription = app.resources.R.string.subscribedInfoDescription;
  public static int subscribedInfoTitle = app.resources.R.string.subscribedInfoTitle;
  public static int subscribeNow = app.resources.R.string.subscribeNow;
  public static int subscription_purchase_text = app.resources.R.string.subscription_purchase_text;
  public static int subscription_required_message = app.resources.R.string.subscription_required_message;
  public static int subscription_required_title = app.resources.R.string.subscription_required_title;
  public static int subscriptionAllMany = app.resources.R.string.subscriptionAllMany;
  public static int subscriptionAllOne = app.resources.R.string.subscriptionAllOne;
  public static int subscriptionCourseMany = app.resources.R.string.subscriptionCourseMany;
  public static int subscriptionCourseOne = app.resources.R.string.subscriptionCourseOne;
  public static int subscriptionCustomMany = app.resources.R.string.subscriptionCustomMany;
  public static int subscriptionCustomOne = app.resources.R.string.subscriptionCustomOne;
  public static int subscriptionFeature = app.resources.R.string.subscriptionFeature;
  public static int subscriptionFlowersChannelDescription = app.resources.R.string.subscriptionFlowersChannelDescription;
  public static int subscriptionFlowersChannelName = app.resources.R.string.subscriptionFlowersChannelName;
  public static int subscriptionPremiumChannelDescription = app.resources.R.string.subscriptionPremiumChannelDescription;
  public static int subscriptionPremiumChannelName = app.resources.R.string.subscriptionPremiumChannelName;
  public static int subscriptionPriceFormat = app.resources.R.string.subscriptionPriceFormat;
  public static int subscriptionRequiredNegative = app.resources.R.string.subscriptionRequiredNegative;
  public static int subscriptionRequiredPositive = app.resources.R.string.subscriptionRequiredPositive;
  public static int subscriptionSubtitle = app.resources.R.string.subscriptionSubtitle;
  public static int subscriptionSubtitleChecked = app.resources.R.string.subscriptionSubtitleChecked;
  public static int subtitleSubtopic4 = app.resources.R.string.subtitleSubtopic4;
  public static int subtitleSubtopic5 = app.resources.R.string.subtitleSubtopic5;
  public static int subtitleSubtopic6 = app.resources.R.string.subtitleSubtopic6;
  public static int subtitleSubtopic8 = app.resources.R.string.subtitleSubtopic8;
  public static int subtitleText = app.resources.R.string.subtitleText;
  public static int subtopic_label = app.resources.R.string.subtopic_label;
  public static int subtopicEmpty = app.resources.R.string.subtopicEmpty;
  public static int subtopicTitle = app.resources.R.string.subtopicTitle;
  public static int summary_title_one_language = app.resources.R.string.summary_title_one_language;
  public static int summary_title_two_languages = app.resources.R.string.summary_title_two_languages;
  public static int support_reply_message = app.resources.R.string.support_reply_message;
  public static int support_reply_title = app.resources.R.string.support_reply_title;
  public static int TAB_MODULES = app.resources.R.string.TAB_MODULES;
  public static int TAB_VERBS = app.resources.R.string.TAB_VERBS;
  public static int TAB_WORD_GROUPS = app.resources.R.string.TAB_WORD_GROUPS;
  public static int termsAndPrivacy = app.resources.R.string.termsAndPrivacy;
  public static int termsFormat = app.resources.R.string.termsFormat;
  public static int termsInfoText = app.resources.R.string.termsInfoText;
  public static int thirdFilterTitle = app.resources.R.string.thirdFilterTitle;
  public static int thirdLabel = app.resources.R.string.thirdLabel;
  public static int threeDaysExpiredMessage = app.resources.R.string.threeDaysExpiredMessage;
  public static int threeDaysExpiredTitle = app.resources.R.string.threeDaysExpiredTitle;
  public static int timeHoursDescription = app.resources.R.string.timeHoursDescription;
  public static int timeHoursTitle = app.resources.R.string.timeHoursTitle;
  public static int timeMinutesDescription = app.resources.R.string.timeMinutesDescription;
  public static int timeMinutesTitle = app.resources.R.string.timeMinutesTitle;
  public static int timeOneHourDescription = app.resources.R.string.timeOneHourDescription;
  public static int timeOneHourTitle = app.resources.R.string.timeOneHourTitle;
  public static int tips_label = app.resources.R.string.tips_label;
  public static int titleDeleteAccount = app.resources.R.string.titleDeleteAccount;
  public static int titleFormat = app.resources.R.string.titleFormat;
  public static int titleLocked = app.resources.R.string.titleLocked;
  public static int titleLogin = app.resources.R.string.titleLogin;
  public static int titleMaxReached = app.resources.R.string.titleMaxReached;
  public static int titleResetDone = app.resources.R.string.titleResetDone;
  public static int titleResetProgress = app.resources.R.string.titleResetProgress;
  public static int titleSubtopic4 = app.resources.R.string.titleSubtopic4;
  public static int titleSubtopic5 = app.resources.R.string.titleSubtopic5;
  public static int titleSubtopic6 = app.resources.R.string.titleSubtopic6;
  public static int titleSubtopic8 = app.resources.R.string.titleSubtopic8;
  public static int token_purchase_text = app.resources.R.string.token_purchase_text;
  public static int tooManyRequests = app.resources.R.string.tooManyRequests;
  public static int topic_label = app.resources.R.string.topic_label;
  public static int topicShareTitle = app.resources.R.string.topicShareTitle;
  public static int topicTitle = app.resources.R.string.topicTitle;
  public static int transfer_done_message = app.resources.R.string.transfer_done_message;
  public static int transfer_done_title = app.resources.R.string.transfer_done_title;
  public static int transfer_in_progress_title = app.resources.R.string.transfer_in_progress_title;
  public static int transfer_message = app.resources.R.string.transfer_message;
  public static int transfer_title = app.resources.R.string.transfer_title;
  public static int trialButton = app.resources.R.string.trialButton;
  public static int trialContinueDescription = app.resources.R.string.trialContinueDescription;
  public static int trialContinueTitle = app.resources.R.string.trialContinueTitle;
  public static int trialEndNotificationMessage = app.resources.R.string.trialEndNotificationMessage;
  public static int trialEndNotificationTitle = app.resources.R.string.trialEndNotificationTitle;
  public static int trialInfo = app.resources.R.string.trialInfo;
  public static int trialLevelReached = app.resources.R.string.trialLevelReached;
  public static int trialPrice = app.resources.R.string.trialPrice;
  public static int trueText = app.resources.R.string.trueText;
  public static int tutorialTitle = app.resources.R.string.tutorialTitle;
  public static int typingHint = app.resources.R.string.typingHint;
  public static int uncheckedLabel = app.resources.R.string.uncheckedLabel;
  public static int unitsCountPlural = app.resources.R.string.unitsCountPlural;
  public static int unitsCountSingle = app.resources.R.string.unitsCountSingle;
  public static int unknownError = app.resources.R.string.unknownError;
  public static int unknownPhrasesTitle = app.resources.R.string.unknownPhrasesTitle;
  public static int unknownWordsTitle = app.resources.R.string.unknownWordsTitle;
  public static int unselect_all = app.resources.R.string.unselect_all;
  public static int unverifiedEmailMessage = app.resources.R.string.unverifiedEmailMessage;
  public static int unverifiedEmailTitle = app.resources.R.string.unverifiedEmailTitle;
  public static int usersCountFormat = app.resources.R.string.usersCountFormat;
  public static int value_format = app.resources.R.string.value_format;
  public static int value_settings_details = app.resources.R.string.value_settings_details;
  public static int value_settings_info = app.resources.R.string.value_settings_info;
  public static int value_settings_title = app.resources.R.string.value_settings_title;
  public static int version_format = app.resources.R.string.version_format;
  public static int voiceSearchCancel = app.resources.R.string.voiceSearchCancel;
  public static int voiceSearchInstall = app.resources.R.string.voiceSearchInstall;
  public static int voiceSearchMessage = app.resources.R.string.voiceSearchMessage;
  public static int voiceSearchTitle = app.resources.R.string.voiceSearchTitle;
  public static int vowelsTitle = app.resources.R.string.vowelsTitle;
  public static int weakPassword = app.resources.R.string.weakPassword;
  /**
   * This is a copied R.string id like its neighbours. Any text it resolves to lives in the string
   * resources, not in this file.
   */
  public static int webClientId = app.resources.R.string.webClientId;
  public static int welcomeBackMessage = app.resources.R.string.welcomeBackMessage;
  public static int welcomeBackTitle = app.resources.R.string.welcomeBackTitle;
  public static int welcomeMessage = app.resources.R.string.welcomeMessage;
  public static int welcomeTitle = app.resources.R.string.welcomeTitle;
  public static int wordCount = app.resources.R.string.wordCount;
  public static int wordCountFormat = app.resources.R.string.wordCountFormat;
  public static int words_and_phrases_count = app.resources.R.string.words_and_phrases_count;
  public static int wordsCountFormat = app.resources.R.string.wordsCountFormat;
  public static int wordsCountText = app.resources.R.string.wordsCountText;
  public static int wordsDescription = app.resources.R.string.wordsDescription;
  public static int wordsSpeedDescription = app.resources.R.string.wordsSpeedDescription;
  public static int wordsSpeedTitle = app.resources.R.string.wordsSpeedTitle;
  public static int wordsStatus = app.resources.R.string.wordsStatus;
  public static int wordsSummaryFormat = app.resources.R.string.wordsSummaryFormat;
  public static int wordsTitle = app.resources.R.string.wordsTitle;
  public static int wrong_answers = app.resources.R.string.wrong_answers;
  public static int wrongAnswersTitle = app.resources.R.string.wrongAnswersTitle;
  public static int wrongPasswordClose = app.resources.R.string.wrongPasswordClose;
  public static int wrongPasswordMessage = app.resources.R.string.wrongPasswordMessage;
  public static int wrongPasswordTitle = app.resources.R.string.wrongPasswordTitle;
  public static int yearlyPlanName = app.resources.R.string.yearlyPlanName;
  public static int yearlyPlanPeriodPrice = app.resources.R.string.yearlyPlanPeriodPrice;
  public static int yearlyPlanPrice = app.resources.R.string.yearlyPlanPrice;
  public static int yearlyPriceInfo = app.resources.R.string.yearlyPriceInfo;
  /**
   * The six fields from here, and packListTitle at the end, sit after the alphabetical run that
   * ends just above. Searching by name is therefore more reliable than scanning by position when
   * looking for an entry. Declaring a name that already exists in the class is a compile error, so
   * an accidental duplicate is caught at build time.
   */
  public static int infoReviewGroups = app.resources.R.string.infoReviewGroups;
  public static int infoReviewTimes = app.resources.R.string.infoReviewTimes;
  public static int modeDialogBuy = app.resources.R.string.modeDialogBuy;
  public static int modeDialogTitle = app.resources.R.string.modeDialogTitle;
  public static int upgradeOldNewAppMessage = app.resources.R.string.upgradeOldNewAppMessage;
  public static int upgradeOldNewAppTitle = app.resources.R.string.upgradeOldNewAppTitle;
	/**
	 * This field and the three after it read from R.layout rather than R.string, so their values
	 * identify layouts. All of them are plain int, which means the compiler cannot tell a layout
	 * id from a string id. Code that passes one of these where a string id is expected compiles
	 * without complaint.
	 */
	public static int fragment_end_game_20k = app.resources.R.layout.fragment_end_game_20k;
	public static int fragment_end_game_achievements = app.resources.R.layout.fragment_end_game_achievements;
	public static int fragment_end_game_favourite = app.resources.R.layout.fragment_end_game_favourite;
	public static int fragment_end_game_flowers = app.resources.R.layout.fragment_end_game_flowers;
  /**
   * This field is back to R.string after the four layout fields. Textual order only affects the
   * order of assignment during class initialization. No field in this class reads another field of
   * the class, so moving this line changes no value.
   */
  public static int packListTitle = app.resources.R.string.packListTitle;
}
