package at.tao.biopocket.firebase;

/**
 * Empty; nothing uses it yet.
 */
public class BiopocketGameUpdateJobService{

}
