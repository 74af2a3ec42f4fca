package app.resources;

/** Resource identifiers. */
public abstract class ResourceIds2 {
  /**
   * Fields are static and not final, so they are not compile-time constants. Other classes read
   * the current value at run time instead of copying it in when they are compiled, and any
   * assignment to one of these fields changes what every reader sees from then on.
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
   * Lowest value in the table. Read the names in this order: a through z, then A through Z, then
   * a0 through z0, then A0 through Z0, and so on for each suffix. In that order the values
   * strictly increase, so a new entry must fall between its neighbours in that order.
   */
  public static int a = 2131951616;

  /**
   * The digit suffix starts here, after Z. Per the ordering rule, a0 comes right after Z at
   * 2131951748, and the values continue upward from there.
   */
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

  /**
   * One step in the order from a; here the value goes from 2131951616 to 2131951621. The gaps
   * vary, so no value can be worked out from a neighbour. Each one has to be taken as written.
   */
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

  /**
   * Named if3 because `if` is a reserved word in Java and cannot be a field name. Its value still
   * falls between ie and ig in the ordering.
   */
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

  /**
   * Values jump here from jl at 2131953913 to jm at 2131954058, far more than the usual step. The
   * lower-case m column does not follow the spacing of its neighbours, so its spacing cannot be
   * assumed.
   */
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

  /**
   * pl is the last field in the p row. There is no pm, and the m column ends at om.
   */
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

  /**
   * Last of the lower-case single letters. The next value in order is A at 2131951687, one above
   * this one.
   */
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

  /**
   * zl is the final field declared, but not the highest value. The m column (am through om) lies
   * above it, up to 2131954063.
   */
  public static int zl = 2131953947;
}
