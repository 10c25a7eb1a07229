package at.tao.biopocket.firebase;

/**
 * This class has no members and is not used by any code shown here.
 */
public class BiopocketGameUpdateJobService{

}
